@echo off
rem Starts the data bridge agent (first-run setup, then the Starter).
cd /d "%~dp0"
if "%AGENT_CP%"=="" set AGENT_CP=..\..\target\classes;..\..\target\lib\*
if not exist logs mkdir logs
java %AGENT_OPTS% -Deum.home=./ -cp "%AGENT_CP%" com.zoho.zr.agent.startup.PostInstallationHandler
start "DataBridge" /b javaw --add-opens java.base/java.lang.reflect=ALL-UNNAMED %AGENT_OPTS% -Deum.home=./ -cp "%AGENT_CP%" com.calvodex.eum.agent.startup.Starter
