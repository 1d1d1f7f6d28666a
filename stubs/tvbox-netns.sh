#!/usr/bin/env bash
# Puts the TV box stand-in (TvBox.java, a device that can't be had here) on its own little network:
# a namespace "tvbox" and a veth pair on 10.213.0.0/30, the phone's end 10.213.0.1 on this machine
# and the TV's 10.213.0.2 inside, so a scan touches only the two. The options go to TvBox.java.
# Run as root; Ctrl-C ends the box (it broadcasts its exit) and removes the namespace.
set -e
cd "$(dirname "$0")/.."
ip netns del tvbox 2>/dev/null || true
ip link del tvbox-phone 2>/dev/null || true
ip netns add tvbox
trap 'ip netns del tvbox; ip link del tvbox-phone 2>/dev/null || true' EXIT
ip link add tvbox-phone type veth peer name tvbox-tv
ip link set tvbox-tv netns tvbox
ip addr add 10.213.0.1/30 broadcast 10.213.0.3 dev tvbox-phone
ip link set tvbox-phone up
ip netns exec tvbox ip addr add 10.213.0.2/30 broadcast 10.213.0.3 dev tvbox-tv
ip netns exec tvbox ip link set tvbox-tv up
ip netns exec tvbox ip link set lo up
ip netns exec tvbox java stubs/TvBox.java --ip 10.213.0.2 "$@"
