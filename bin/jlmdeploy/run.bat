@echo off
rem jlmdeploy: deploys a licensed application .jar file; with no argument it opens the window.
rem The key file is a class-path resource: put its folder or .jar file in CLASSPATH.
set JLMDEPLOY_DIR=%~dp0
set JLMDEPLOY_CP=%JLMDEPLOY_DIR%..\..\target\jlm-tools.jar
if not "%CLASSPATH%"=="" set JLMDEPLOY_CP=%JLMDEPLOY_CP%;%CLASSPATH%
java -Dilog.jlm.deploy.config="%JLMDEPLOY_DIR%data\products.xml" -cp "%JLMDEPLOY_CP%" ilog.jlm.deploy.JlmDeploy %*
