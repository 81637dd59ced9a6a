@echo off
cd /d "%~dp0"
if "%AGENT_CP%"=="" set AGENT_CP=..\..\target\classes;..\..\target\lib\*
start "DataBridgeTray" /b javaw %AGENT_OPTS% -Deum.home="%~dp0." -cp "%AGENT_CP%" com.zoho.databridge.desktop.ui.TrayIconOnDesktop
