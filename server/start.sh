#!/bin/bash
# Starts ejabberd (config server/ejabberd.yml) and the photo host from a clean state. Run as root.
set -e
cd "$(dirname "$0")/.."
RT=/tmp/vlchat-server
server/stop.sh
if (exec 3<>/dev/tcp/127.0.0.1/5222) 2>/dev/null; then
    echo "port 5222 is taken by another server (the system's ejabberd? systemctl stop ejabberd)" >&2
    exit 1
fi
rm -rf "$RT" /tmp/vlchat-images
mkdir -p "$RT/spool" "$RT/logs"
cp server/ejabberd.yml "$RT/ejabberd.yml"
printf 'ERLANG_NODE=vlchat@localhost\nEJABBERD_CONFIG_PATH=%s\nEJABBERD_PID_PATH=%s\n' \
    "$RT/ejabberd.yml" "$RT/ejabberd.pid" > "$RT/ejabberdctl.cfg"
chown -R ejabberd:ejabberd "$RT"
ctl() { ejabberdctl --ctl-config "$RT/ejabberdctl.cfg" --spool "$RT/spool" --logs "$RT/logs" "$@"; }
ctl start
ctl started
for u in ivan:Ivan ivanov:"Ivan Ivanov" petr:Petr anna:Anna; do
    ctl register "${u%%:*}" messenger.example secret
    ctl set_vcard "${u%%:*}" messenger.example FN "${u#*:}"
    ctl set_vcard "${u%%:*}" messenger.example NICKNAME "${u%%:*}"
done
ctl register vlchat_common messenger.example vlchat_common
java stubs/ImageServer.java 8089 /tmp/vlchat-images < /dev/null > "$RT/images.log" 2>&1 &
echo $! > "$RT/images.pid"
for i in $(seq 60); do
    (exec 3<>/dev/tcp/127.0.0.1/8089) 2>/dev/null && break
    sleep 1
done
(exec 3<>/dev/tcp/127.0.0.1/8089) 2>/dev/null
echo "ejabberd on 127.0.0.1:5222, photo host on http://127.0.0.1:8089/"
