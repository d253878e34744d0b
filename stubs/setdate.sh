#!/bin/sh
# STAND-IN for the operating system's set-date command (date -s, Set-Date), which the LocalClockSynch
# device runs to set this computer's clock: it changes no clock, it only appends the time it was
# given to setdate.txt in the working directory (the install folder).
# Setting: SetDateCommand=sh <path to>/stubs/setdate.sh %1$tFT%1$tT
echo "$*" >> setdate.txt
