#!/usr/bin/env bash
# .ci/netservers.sh - throw-away SMB1 (Samba) and FTP (vsftpd) servers on 127.0.0.1 for the transfer tests (issue 12).
#
#   netservers.sh start   [smb|ftp|netbios ...]   default: smb ftp
#   netservers.sh stop    [smb|ftp|netbios ...]   default: all
#   netservers.sh status | restart [...] | clean  (clean = stop all + rm -rf $NETSRV_DIR)
#
# smb     : smbd on 127.0.0.1:445, SMB1 allowed (server min protocol = NT1);
#           share "public" (guest, writable) and "private" (valid users = $NETSRV_USER);
#           plus a loopback browse stub (browse.dat + lmhosts) so jcifs' smb:// browse works.
# ftp     : vsftpd on 127.0.0.1:$NETSRV_FTP_PORT, passive ports $NETSRV_PASV_MIN-$NETSRV_PASV_MAX,
#           anonymous (read at /, write/mkdir/delete under /upload) and local user, chrooted (PWD "/").
# netbios : optional NetBIOS test host: network namespace + veth, nmbd (WINS, master browser) and a
#           second smbd on $NB_IP (nmbd cannot run on loopback only). Takes ~25 s to become browse master.
#
# No systemd: every daemon runs in the foreground of its own process group, started in the background;
# its PID (= process group id) is recorded under $NETSRV_DIR and stop signals only those groups.
# After start, $NETSRV_DIR/env holds shell variables (URLs, directories, jcifs -D options) for tests.
set -euo pipefail
umask 022
export PATH="$PATH:/usr/sbin:/sbin"

DIR=${NETSRV_DIR:-/tmp/netsrv}
USR=${NETSRV_USER:-tester}
PASS=${NETSRV_PASS:-pass}
FTP_PORT=${NETSRV_FTP_PORT:-2121}
PASV_MIN=${NETSRV_PASV_MIN:-30000}
PASV_MAX=${NETSRV_PASV_MAX:-30009}
NS=${NETSRV_NETNS:-netsrv}                 # namespace name for the netbios host
NB_NET=${NETSRV_NB_NET:-10.250.0}          # /24 used only between this machine and that namespace
NB_IP=$NB_NET.2 NB_PEER=$NB_NET.1 NB_BCAST=$NB_NET.255
WG=WORKGROUP NBNAME=TESTSRV

log() { printf '[netservers] %s\n' "$*" >&2; }
die() { log "ERROR: $*"; exit 1; }
ms()  { date +%s%3N; }

# ---------------------------------------------------------------- packages
POLICY_GUARD=
cleanup_guard() { if [ -n "$POLICY_GUARD" ]; then rm -f /usr/sbin/policy-rc.d; POLICY_GUARD=; fi; }
trap cleanup_guard EXIT
ensure_packages() {   # args: command:package ...
  local want=() p
  for p in "$@"; do command -v "${p%%:*}" >/dev/null 2>&1 || want+=("${p#*:}"); done
  [ ${#want[@]} -eq 0 ] && return 0
  log "installing ${want[*]} (apt)"
  if [ ! -e /usr/sbin/policy-rc.d ]; then    # keep maintainer scripts from starting system-wide
    printf '#!/bin/sh\nexit 101\n' >/usr/sbin/policy-rc.d   # smbd/nmbd/vsftpd (nmbd would broadcast
    chmod 755 /usr/sbin/policy-rc.d; POLICY_GUARD=1          # on the real network)
  fi
  mkdir -p "$DIR"
  local t0; t0=$(ms)
  export DEBIAN_FRONTEND=noninteractive
  local inst=(apt-get install -y -q --no-install-recommends "${want[@]}")
  "${inst[@]}" >"$DIR/apt.log" 2>&1 ||
    { apt-get update -q >>"$DIR/apt.log" 2>&1 && "${inst[@]}" >>"$DIR/apt.log" 2>&1; } ||
    { tail -20 "$DIR/apt.log" >&2; die "apt-get install ${want[*]} failed"; }
  cleanup_guard
  log "installed ${want[*]} in $(( $(ms) - t0 )) ms"
}

# ---------------------------------------------------------------- process helpers
pid_of() { [ -s "$1" ] && cat "$1" || true; }
ours() {  # pidfile config: recorded pid alive and its command line names our config file
  local pid; pid=$(pid_of "$1"); [ -n "$pid" ] || return 1
  [ -r "/proc/$pid/cmdline" ] && tr '\0' ' ' <"/proc/$pid/cmdline" | grep -qF -- "$2"
}
proc_table() {  # "pid ppid pgrp state" of every process
  local f st rest state ppid pgrp
  for f in /proc/[0-9]*/stat; do
    st=$(cat "$f" 2>/dev/null) || continue
    rest=${st##*) }; read -r state ppid pgrp _ <<<"$rest"
    echo "${st%% *} $ppid $pgrp $state"
  done
}
family_groups() {  # process groups of live process $1 and of all its live descendants
  proc_table | awk -v root="$1" '{ pp[$1] = $2; pg[$1] = $3; st[$1] = $4 }
    END { if (!(root in pp)) exit; fam[root] = 1
          do { n = 0; for (p in pp) if (!(p in fam) && (pp[p] in fam)) { fam[p] = 1; n++ } } while (n)
          for (p in fam) if (st[p] != "Z") print pg[p] }' | sort -u
}
groups_alive() {  # any non-zombie process in one of the process groups given
  proc_table | awk -v list=" $* " 'index(list, " " $3 " ") && $4 != "Z" { found = 1 } END { exit !found }'
}
stop_pidfile() {  # pidfile config name: SIGTERM the recorded pid's process group and the groups of
  local pf=$1 conf=$2 name=$3 pid g groups i t0   # its descendants (vsftpd sessions setsid), SIGKILL after 10 s
  pid=$(pid_of "$pf")
  if [ -n "$pid" ] && ours "$pf" "$conf"; then
    t0=$(ms)
    groups=$(family_groups "$pid" | tr '\n' ' ')
    for g in $groups; do kill -TERM -- "-$g" 2>/dev/null || true; done
    kill -TERM "$pid" 2>/dev/null || true
    for i in $(seq 100); do groups_alive $groups || break; sleep 0.1; done
    if groups_alive $groups; then
      log "$name (pid $pid) ignored SIGTERM, SIGKILL"
      for g in $groups; do kill -KILL -- "-$g" 2>/dev/null || true; done; sleep 0.2
    fi
    log "$name stopped (pid $pid, process groups: $groups; $(( $(ms) - t0 )) ms)"
  fi
  rm -f "$pf"
}
wait_tcp() {  # host port seconds [pid]: until the port accepts; fails early if pid dies
  local end=$(( $(date +%s) + $3 ))
  until (exec 3<>"/dev/tcp/$1/$2") 2>/dev/null; do
    [ "$(date +%s)" -lt "$end" ] || return 1
    [ -z "${4:-}" ] || kill -0 "$4" 2>/dev/null || return 1
    sleep 0.05
  done
}
port_free() { ! (exec 3<>"/dev/tcp/$1/$2") 2>/dev/null; }
launch() {  # pidfile logfile cmd... : start cmd in background, record its pid
  local pf=$1 lf=$2; shift 2       # stdin is the log too: vsftpd writes its "500 OOPS" errors to fd 0
  "$@" 0<>"$lf" >>"$lf" 2>&1 &
  echo $! >"$pf"
}

# ---------------------------------------------------------------- common setup
setup_user() {  # unix user for Samba (passdb) and vsftpd (PAM: shell must be in /etc/shells)
  mkdir -p "$DIR/ftp/home"
  if id "$USR" >/dev/null 2>&1; then usermod -d "$DIR/ftp/home" -s /bin/sh "$USR" >/dev/null 2>&1 || true
  else useradd -M -d "$DIR/ftp/home" -s /bin/sh "$USR"; fi
  echo "$USR:$PASS" | chpasswd
  chown "$USR:" "$DIR/ftp/home"
}

smb_conf() {  # dir interfaces extra-global-lines -> writes $1/smb.conf
  local d=$1
  mkdir -p "$d"/{run,lock,state,cache,private,ncalrpc,log}
  cat >"$d/smb.conf" <<EOF
[global]
  workgroup = $WG
  netbios name = $NBNAME
  server string = test server
  server role = standalone server
  interfaces = $2
  bind interfaces only = yes
  smb ports = 445
  server min protocol = NT1
  map to guest = Bad User
  guest account = nobody
  pid directory = $d/run
  lock directory = $d/lock
  state directory = $d/state
  cache directory = $d/cache
  private dir = $d/private
  ncalrpc dir = $d/ncalrpc
  log file = $d/log/log.%m
  passdb backend = tdbsam:$DIR/smb/private/passdb.tdb
  idmap config * : range = 3000-7999
  load printers = no
  printing = bsd
  printcap name = /dev/null
  disable spoolss = yes
$3
[public]
  path = $DIR/share/public
  guest ok = yes
  read only = no
  force user = root
[private]
  path = $DIR/share/private
  valid users = $USR
  read only = no
  force user = root
EOF
}

# ---------------------------------------------------------------- smb (loopback)
start_smb() {
  local d=$DIR/smb t0
  if ours "$d/smbd.pid" "$d/smb.conf"; then log "smbd already running (pid $(pid_of "$d/smbd.pid"))"; return 0; fi
  ensure_packages smbd:samba
  stop_pidfile "$d/run/samba-dcerpcd.pid" "$d/smb.conf" "stale samba-dcerpcd"
  port_free 127.0.0.1 445 || die "127.0.0.1:445 is taken by another process (a system smbd?)"
  mkdir -p "$DIR/share/public" "$DIR/share/private"
  smb_conf "$d" 127.0.0.1/8 "${NETSRV_SMB_EXTRA:-}"   # e.g. "  ntlm auth = ntlmv1-permitted"
  setup_user
  printf '%s\n%s\n' "$PASS" "$PASS" | smbpasswd -c "$d/smb.conf" -s -a "$USR" >/dev/null
  [ -e "$DIR/share/public/hello.txt" ] || echo "hello guest" >"$DIR/share/public/hello.txt"
  [ -e "$DIR/share/private/secret.txt" ] || echo "hello private" >"$DIR/share/private/secret.txt"
  # loopback browse stub: smbd answers NetServerEnum2 from cache/browse.dat (normally nmbd's file);
  # jcifs finds "$WG" and "$NBNAME" through its lmhosts file (see NETSRV_JCIFS_LOOPBACK in env)
  printf '"%s" c0001000 "%s" "%s"\n"%s" 40899a03 "test server" "%s"\n' \
    "$WG" "$NBNAME" "$WG" "$NBNAME" "$WG" >"$d/cache/browse.dat"
  printf '127.0.0.1 %s\n127.0.0.1 %s\n' "$NBNAME" "$WG" >"$DIR/lmhosts"
  t0=$(ms)
  launch "$d/smbd.pid" "$d/log/smbd.out" smbd --foreground -s "$d/smb.conf"
  wait_tcp 127.0.0.1 445 20 "$(pid_of "$d/smbd.pid")" && ours "$d/smbd.pid" "$d/smb.conf" ||
    { tail -20 "$d/log/smbd.out" "$d/log/log.smbd" >&2; die "smbd did not start"; }
  log "smbd ready on 127.0.0.1:445 in $(( $(ms) - t0 )) ms (pid $(pid_of "$d/smbd.pid"))"
}
stop_smb() {
  local d=$DIR/smb
  stop_pidfile "$d/smbd.pid" "$d/smb.conf" smbd
  # smbd starts samba-dcerpcd on demand (share enumeration); it detaches and records its own pid
  stop_pidfile "$d/run/samba-dcerpcd.pid" "$d/smb.conf" samba-dcerpcd
}

# ---------------------------------------------------------------- ftp
start_ftp() {
  local d=$DIR/ftp t0
  if ours "$d/vsftpd.pid" "$d/vsftpd.conf"; then log "vsftpd already running (pid $(pid_of "$d/vsftpd.pid"))"; return 0; fi
  ensure_packages vsftpd:vsftpd
  port_free 127.0.0.1 "$FTP_PORT" || die "127.0.0.1:$FTP_PORT is taken by another process"
  mkdir -p "$d"/{empty,anon/upload,home,log}
  chown root: "$d/empty" "$d/anon"; chmod 755 "$d/empty" "$d/anon"   # vsftpd refuses a writable anon root
  id ftp >/dev/null 2>&1 || useradd -r -M -d /srv/ftp -s /usr/sbin/nologin ftp   # normally made by vsftpd
  chown ftp: "$d/anon/upload"
  setup_user
  [ -e "$d/anon/hello.txt" ] || echo "hello ftp anon" >"$d/anon/hello.txt"
  [ -e "$d/home/hello.txt" ] || { echo "hello ftp user" >"$d/home/hello.txt"; chown "$USR:" "$d/home/hello.txt"; }
  cat >"$d/vsftpd.conf" <<EOF
listen=YES
listen_ipv6=NO
listen_address=127.0.0.1
listen_port=$FTP_PORT
background=NO
seccomp_sandbox=NO
isolate=NO
isolate_network=NO
secure_chroot_dir=$d/empty
pam_service_name=vsftpd
write_enable=YES
anonymous_enable=YES
no_anon_password=YES
anon_root=$d/anon
anon_upload_enable=YES
anon_mkdir_write_enable=YES
anon_other_write_enable=YES
anon_world_readable_only=NO
anon_umask=022
local_enable=YES
local_umask=022
chroot_local_user=YES
allow_writeable_chroot=YES
pasv_enable=YES
pasv_address=127.0.0.1
pasv_min_port=$PASV_MIN
pasv_max_port=$PASV_MAX
connect_from_port_20=NO
utf8_filesystem=YES
dirmessage_enable=NO
delay_failed_login=0
xferlog_enable=YES
log_ftp_protocol=YES
vsftpd_log_file=$d/log/vsftpd.log
EOF
  t0=$(ms)
  # setsid: own process group (session processes included) so stop can signal the group
  launch "$d/vsftpd.pid" "$d/log/vsftpd.out" setsid vsftpd "$d/vsftpd.conf"
  wait_tcp 127.0.0.1 "$FTP_PORT" 20 "$(pid_of "$d/vsftpd.pid")" && ours "$d/vsftpd.pid" "$d/vsftpd.conf" ||
    { tail -20 "$d/log/vsftpd.out" >&2; die "vsftpd did not start"; }
  log "vsftpd ready on 127.0.0.1:$FTP_PORT in $(( $(ms) - t0 )) ms (pid $(pid_of "$d/vsftpd.pid"))"
}
stop_ftp() { stop_pidfile "$DIR/ftp/vsftpd.pid" "$DIR/ftp/vsftpd.conf" vsftpd; }

# ---------------------------------------------------------------- netbios host (netns)
start_netbios() {
  local d=$DIR/nb t0 end
  if ours "$d/nmbd.pid" "$d/smb.conf"; then log "netbios host already running"; return 0; fi
  ensure_packages smbd:samba nmbd:samba nmblookup:samba-common-bin ip:iproute2
  [ -s "$DIR/smb/private/passdb.tdb" ] || start_smb     # shares and passdb come from the smb part
  if ! ip netns list | grep -qw "$NS"; then
    ip netns add "$NS"
    ip link add "${NS}0" type veth peer name "${NS}1"
    ip link set "${NS}1" netns "$NS"
    ip addr add "$NB_PEER/24" brd + dev "${NS}0"; ip link set "${NS}0" up
    ip netns exec "$NS" ip addr add "$NB_IP/24" brd + dev "${NS}1"
    ip netns exec "$NS" ip link set "${NS}1" up
    ip netns exec "$NS" ip link set lo up
  fi
  smb_conf "$d" "$NB_IP/24" "  wins support = yes
  local master = yes
  preferred master = yes
  domain master = yes
  os level = 65"
  rm -f "$d"/lock/*.tdb "$d"/cache/*.dat "$d"/state/*.tdb      # fresh browse/WINS state
  t0=$(ms)
  launch "$d/nmbd.pid" "$d/log/nmbd.out" ip netns exec "$NS" nmbd --foreground -s "$d/smb.conf"
  launch "$d/smbd.pid" "$d/log/smbd.out" ip netns exec "$NS" smbd --foreground -s "$d/smb.conf"
  wait_tcp "$NB_IP" 445 20 "$(pid_of "$d/smbd.pid")" || die "smbd in namespace $NS did not start"
  end=$(( $(date +%s) + 90 ))   # ready when nmbd has won the election: $WG<1d> is registered
  until ip netns exec "$NS" nmblookup -s "$d/smb.conf" -B "$NB_BCAST" -M -- "$WG" 2>/dev/null | grep -q "<1d>"; do
    [ "$(date +%s)" -lt "$end" ] || { tail -20 "$d/log/log.nmbd" >&2; die "nmbd did not become master browser"; }
    sleep 1
  done
  log "netbios host $NBNAME ready on $NB_IP (nmbd master browser + smbd) in $(( $(ms) - t0 )) ms"
}
stop_netbios() {
  local d=$DIR/nb
  stop_pidfile "$d/nmbd.pid" "$d/smb.conf" nmbd
  stop_pidfile "$d/smbd.pid" "$d/smb.conf" "smbd($NS)"
  stop_pidfile "$d/run/samba-dcerpcd.pid" "$d/smb.conf" "samba-dcerpcd($NS)"
  if ip netns list 2>/dev/null | grep -qw "$NS"; then ip netns del "$NS"; log "namespace $NS removed"; fi
}

# ---------------------------------------------------------------- env file, status
write_env() {
  cat >"$DIR/env" <<EOF
NETSRV_DIR=$DIR
NETSRV_USER=$USR
NETSRV_PASS=$PASS
NETSRV_SMB_PUBLIC_URL=smb://127.0.0.1/public/
NETSRV_SMB_PRIVATE_URL=smb://$USR:$PASS@127.0.0.1/private/
NETSRV_SMB_PUBLIC_DIR=$DIR/share/public
NETSRV_SMB_PRIVATE_DIR=$DIR/share/private
NETSRV_FTP_HOST=127.0.0.1
NETSRV_FTP_PORT=$FTP_PORT
NETSRV_FTP_ANON_DIR=$DIR/ftp/anon
NETSRV_FTP_ANON_UPLOAD_DIR=$DIR/ftp/anon/upload
NETSRV_FTP_HOME_DIR=$DIR/ftp/home
NETSRV_JCIFS_LOOPBACK="-Djcifs.resolveOrder=LMHOSTS,BCAST -Djcifs.netbios.baddr=127.0.0.1 -Djcifs.netbios.retryTimeout=200 -Djcifs.netbios.lmhosts=$DIR/lmhosts -Djcifs.smb.client.domain=$WG"
NETSRV_NB_IP=$NB_IP
NETSRV_JCIFS_NETBIOS="-Djcifs.resolveOrder=WINS,BCAST -Djcifs.netbios.wins=$NB_IP -Djcifs.netbios.baddr=$NB_BCAST -Djcifs.netbios.retryTimeout=500"
EOF
}
status() {
  local rc=0
  ours "$DIR/smb/smbd.pid" "$DIR/smb/smb.conf" && log "smb: running (pid $(pid_of "$DIR/smb/smbd.pid"))" || { log "smb: stopped"; rc=3; }
  ours "$DIR/ftp/vsftpd.pid" "$DIR/ftp/vsftpd.conf" && log "ftp: running (pid $(pid_of "$DIR/ftp/vsftpd.pid"))" || { log "ftp: stopped"; rc=3; }
  ours "$DIR/nb/nmbd.pid" "$DIR/nb/smb.conf" && log "netbios: running" || log "netbios: stopped (optional)"
  return $rc
}

cmd=${1:-}; shift || true
parts=("$@")
case $cmd in
  start)
    [ ${#parts[@]} -gt 0 ] || parts=(smb ftp)
    mkdir -p "$DIR"; chmod 755 "$DIR"
    pk=()   # one apt run for everything that is missing
    for p in "${parts[@]}"; do case $p in
      smb|all) pk+=(smbd:samba) ;;& ftp|all) pk+=(vsftpd:vsftpd) ;;
      netbios) pk+=(smbd:samba nmbd:samba nmblookup:samba-common-bin ip:iproute2) ;; esac; done
    ensure_packages "${pk[@]}"
    for p in "${parts[@]}"; do case $p in smb|ftp|netbios) "start_$p" ;; all) start_smb; start_ftp ;; *) die "unknown part $p" ;; esac; done
    write_env ;;
  stop)
    [ ${#parts[@]} -gt 0 ] || parts=(netbios ftp smb)
    for p in "${parts[@]}"; do case $p in smb|ftp|netbios) "stop_$p" ;; all) stop_netbios; stop_ftp; stop_smb ;; *) die "unknown part $p" ;; esac; done ;;
  restart) bash "$0" stop "${parts[@]}"; exec bash "$0" start "${parts[@]}" ;;
  status) status ;;
  clean) stop_netbios; stop_ftp; stop_smb; rm -rf "$DIR"; log "removed $DIR" ;;
  *) echo "usage: $0 start|stop|restart [smb|ftp|netbios|all] | status | clean" >&2; exit 2 ;;
esac
