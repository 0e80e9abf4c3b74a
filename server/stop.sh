#!/bin/bash
# Stops what server/start.sh started.
RT=/tmp/vlchat-server
if [ -f "$RT/images.pid" ]; then
    kill "$(cat "$RT/images.pid")" 2>/dev/null
    rm -f "$RT/images.pid"
fi
if ejabberdctl --node vlchat@localhost status >/dev/null 2>&1; then
    ejabberdctl --node vlchat@localhost stop >/dev/null
    ejabberdctl --node vlchat@localhost stopped
fi
exit 0
