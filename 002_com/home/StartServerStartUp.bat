@echo off
rem Run at Windows logon (registry Run key written by StartUp).
call "%~dp0StartServer.bat"
