#!/bin/sh
# Remakes the stand-in backend's media files (committed; Debian's ffmpeg is needed only to remake them):
# six 6 s mono MP3 tunes for music.json and plain 64x64 colour PNGs for the covers and voice avatars.
set -e
cd "$(dirname "$0")"
mkdir -p music cover
tune() { ffmpeg -v error -y -f lavfi -i "aevalsrc=0.4*sin(2*PI*($2+$3*floor(mod(t*2\,4)))*t)*(0.6+0.4*sin(2*PI*2*t)):s=22050:d=6" -ac 1 -b:a 32k music/$1.mp3; }
tune morning_walk 330 55; tune city_lights 392 33; tune sunny_day 440 66; tune slow_rain 220 22; tune night_drive 262 44; tune paper_boats 494 11
plain() { ffmpeg -v error -y -f lavfi -i color=c=$2:s=64x64 -frames:v 1 cover/$1.png; }
plain music_1 0x3a7bd5; plain music_2 0xe0684b; plain music_3 0x4caf50; plain music_4 0x8e44ad; plain music_5 0x263238; plain music_6 0xf9a825
plain voice_1 0x00897b; plain voice_2 0x5c6bc0; plain voice_3 0xd81b60; plain voice_4 0x6d4c41
