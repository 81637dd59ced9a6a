@echo off
rem Stops the data bridge agent.
wmic process where "commandline like '%%com.calvodex.eum.agent.startup.Starter%%' and name like 'java%%'" call terminate
