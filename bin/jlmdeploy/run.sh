#!/bin/sh
# jlmdeploy: deploys a licensed application .jar file; with no argument it opens the window.
# The key file is a class-path resource: put its folder or .jar file in CLASSPATH.
dir=$(cd "$(dirname "$0")" && pwd)
cp="$dir/../../target/jlm-tools.jar"
if [ -n "$CLASSPATH" ]; then
    cp="$cp:$CLASSPATH"
fi
exec java -Dilog.jlm.deploy.config="$dir/data/products.xml" -cp "$cp" ilog.jlm.deploy.JlmDeploy "$@"
