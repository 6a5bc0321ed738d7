#!/usr/bin/env bash
# The XMPP push server of the app: Debian's prosody with stubs/xmpp/prosody.cfg.lua on 127.0.0.1:5222, host "zhsq".
#   prosody.sh start             install prosody if missing, make its self-signed TLS certificate if missing, start it
#                                as the prosody user, register the accounts of the
#                                seeded residents 13900000001 and 13900000002 and the account push (password push)
#                                that pushes are sent from
#   prosody.sh stop              stop it (by its pid)
#   prosody.sh register MOBILE   add the account of a user: name = password = the mobile number (as xmpp/Client logs in)
# Its run folder (config, certificate, data, pid, log) is $ZHSQ_XMPP_DIR, by default /tmp/zhsq-prosody, owned by the
# prosody user.
set -euo pipefail
here="$(cd "$(dirname "$0")" && pwd)"
dir="${ZHSQ_XMPP_DIR:-/tmp/zhsq-prosody}"
cfg="$dir/prosody.cfg.lua"
host=zhsq

listening() {
  (exec 3<>/dev/tcp/127.0.0.1/5222) 2>/dev/null
}

register() {
  runuser -u prosody -- prosodyctl --config "$cfg" register "$1" "$host" "$1" >/dev/null
}

case "${1:-}" in
start)
  if ! command -v prosody >/dev/null; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq prosody
    invoke-rc.d prosody stop >/dev/null 2>&1 || true   # the package may start Debian's own instance
  fi
  mkdir -p "$dir/data" "$dir/certs"
  if [ ! -f "$dir/certs/$host.key" ]; then
    openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=$host" -addext "subjectAltName=DNS:$host" \
      -keyout "$dir/certs/$host.key" -out "$dir/certs/$host.crt" 2>/dev/null
  fi
  sed "s|@DIR@|$dir|g" "$here/prosody.cfg.lua" > "$cfg"
  chown -R prosody:prosody "$dir"
  if ! listening; then
    rm -rf "$dir/data/$host/offline"   # pushes left from an earlier run are not delivered again
    setpriv --reuid=prosody --regid=prosody --init-groups -- prosody --config "$cfg" -F >/dev/null 2>&1 &
    echo $! > "$dir/prosody.pid"
    for i in $(seq 1 100); do
      listening && break
      sleep 0.2
    done
    listening || { echo "prosody did not start: see $dir/prosody.log" >&2; exit 1; }
  fi
  for user in 13900000001 13900000002 push; do register $user; done
  echo "prosody listens on 127.0.0.1:5222 (pid $(cat "$dir/prosody.pid"))"
  ;;
stop)
  if [ -f "$dir/prosody.pid" ]; then
    kill "$(cat "$dir/prosody.pid")" 2>/dev/null || true
    rm -f "$dir/prosody.pid"
  fi
  ;;
register)
  register "${2:?usage: prosody.sh register MOBILE}"
  ;;
*)
  echo "usage: $0 start|stop|register MOBILE" >&2
  exit 2
  ;;
esac
