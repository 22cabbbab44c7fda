#!/usr/bin/env bash
# ./run.sh test   build and run every test against the stand-in store
# ./run.sh start  start the app's launcher activity under Robolectric against the stand-in store
set -u
cd "$(dirname "$0")"
bash stubs/store/store.sh start || exit 1
case "${1:-}" in
    test)
        mvn -B test
        ;;
    start)
        graphics=""
        [ "$(uname -m)" = "x86_64" ] && graphics="-Drobolectric.graphicsMode=NATIVE"
        mvn -B -q test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false $graphics
        ;;
    *)
        echo "usage: ./run.sh test|start" >&2
        false
        ;;
esac
rc=$?
bash stubs/store/store.sh stop
exit $rc
