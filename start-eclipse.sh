#!/usr/bin/env bash
# Starts the Eclipse IDE workbench with this plug-in on the workspace folder given as the argument.
# It uses the OSGi configuration that `mvn verify` lays out under target/work/configuration: the
# bundles the build resolved, this plug-in among them.
set -euo pipefail
[ $# -eq 1 ] || { echo "usage: $0 WORKSPACE" >&2; exit 2; }
conf="$(cd "$(dirname "$0")" && pwd)/target/work/configuration"
[ -f "$conf/config.ini" ] || { echo "build first: xvfb-run -a mvn -B verify" >&2; exit 1; }
osgi=$(sed -n 's/^osgi.framework=file\\:\(.*\)$/\1/p' "$conf/config.ini")
run=$(mktemp -d)
cp "$conf/config.ini" "$run/"
exec java -jar "$osgi" -configuration "$run" -data "$1" -application org.eclipse.ui.ide.workbench
