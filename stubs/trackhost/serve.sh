#!/usr/bin/env bash
# Stand-in for the tracks' real host, which can't be had: serves the placeholder tones in
# tracks/ (made with sox) at http://127.0.0.1:8713/track1.wav ... track3.wav, the URLs the
# audio screen's track list names. Runs in the foreground until stopped (Ctrl-C).
exec python3 -m http.server 8713 --bind 127.0.0.1 --directory "$(dirname "$0")/tracks"
