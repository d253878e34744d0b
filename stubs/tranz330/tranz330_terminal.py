#!/usr/bin/env python3
"""STAND-IN for a Tranz 330 terminal and the modem line it dials in on, which cannot be had here.

It opens a pseudo-terminal pair, prints the pty's path and links it as `tranz330.pty` in its data folder: the
Tranz330 device opens that path (TRANZ330_COM) as its modem's serial port. The modem answers each AT
command with OK, and ATA with CONNECT 9600 while it rings (else NO CARRIER). The terminal calls (RING)
while records.txt holds records; a badge typed on stdin adds the record "YYMMDDhhmmss,badge". In a call
it sends SN=, CO= (from terminal.properties), its records and END; on "ACK <n>" it drops the first n
records, and on END it hangs up (NO CARRIER). Every line the device sent in a call (ACK, the
programming values <name>=<hex>, END) is appended to received.txt.
Start: python3 stubs/tranz330/tranz330_terminal.py <data folder>
"""
import os, pty, select, sys, time, tty

data = sys.argv[1]
path = lambda name: os.path.join(data, name)
master, slave = pty.openpty()
tty.setraw(slave)
if os.path.lexists(path("tranz330.pty")):
    os.remove(path("tranz330.pty"))
os.symlink(os.ttyname(slave), path("tranz330.pty"))
print("Tranz 330 stand-in on %s (%s); type a badge and Enter to punch" % (os.ttyname(slave), path("tranz330.pty")), flush=True)


def records():
    return [l for l in open(path("records.txt")).read().splitlines() if l.strip()] if os.path.exists(path("records.txt")) else []


def write(*lines):
    os.write(master, "".join(l + "\r\n" for l in lines).encode())


state, rang, buf, inputs = "idle", 0, b"", [master, sys.stdin]  # state: idle, ringing, call
while True:
    ready = select.select(inputs, [], [], 1)[0]
    if sys.stdin in ready:
        badge = sys.stdin.readline()
        if not badge:
            inputs.remove(sys.stdin)
        elif badge.strip():
            with open(path("records.txt"), "a") as f:
                f.write(time.strftime("%y%m%d%H%M%S") + "," + badge.strip() + "\n")
    if master in ready:
        buf += os.read(master, 1024)
    while b"\r" in buf or b"\n" in buf:
        i = min(j for j in (buf.find(b"\r"), buf.find(b"\n")) if j != -1)
        line, buf = buf[:i].decode().strip(), buf[i + 1:]
        if not line:
            continue
        print("<", line, flush=True)
        if state == "call":
            with open(path("received.txt"), "a") as f:
                f.write(line + "\n")
            if line.startswith("ACK "):
                with open(path("records.txt"), "w") as f:
                    f.write("".join(r + "\n" for r in records()[int(line[4:]):]))
            elif line == "END":
                state = "idle"
                write("NO CARRIER")
        elif line.upper() == "ATA" and state == "ringing":
            term = dict(l.strip().split("=", 1) for l in open(path("terminal.properties")) if "=" in l)
            state = "call"
            write("CONNECT 9600", "SN=" + term["SN"], "CO=" + term["CO"], *(records() + ["END"]))
        elif line.upper().startswith("AT"):
            write("NO CARRIER" if line.upper() == "ATA" else "OK")
    if state != "call" and records() and time.time() - rang > 5:
        state, rang = "ringing", time.time()
        write("RING")
