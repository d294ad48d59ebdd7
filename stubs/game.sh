#!/usr/bin/env bash
# Stand-in for the game, which can't be had here: it writes the two files the game would write,
# a small continue.sav and prof.sav, into the folder given as its argument, by default the one
# the trainer reads: My Games/FasterThanLight in the home folder.
# Usage: bash stubs/game.sh [folder]
set -eu
dir=${1:-$HOME/My Games/FasterThanLight}
mkdir -p "$dir"

# A 4-byte little-endian integer.
int() {
    printf "$(printf '\\%03o\\%03o\\%03o\\%03o' $(($1 & 255)) $(($1 >> 8 & 255)) $(($1 >> 16 & 255)) $(($1 >> 24 & 255)))"
}

# A string: its length as an integer, then its bytes.
str() {
    int ${#1}
    printf %s "$1"
}

{
    # The header names the ship once; the ship itself starts at its last mention.
    int 2; str PLAYER_SHIP_HARD; int 1; int 0
    str PLAYER_SHIP_HARD; str "The Kestrel"; str kestrel
    # The crew: a count, then race and name of each member.
    int 2; str human; str Ellen; str engi; str Turzil
    # Hull, fuel, drone parts, missiles and scrap.
    int 30; int 16; int 2; int 8; int 300
    # Later data the trainer doesn't read.
    int 4; str "System"; int 0
} > "$dir/continue.sav"

{
    int 4; int 1; str "Ship unlocks"; int 0
} > "$dir/prof.sav"

echo "wrote $dir/continue.sav and $dir/prof.sav"
