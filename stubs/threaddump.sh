#!/bin/sh
# Stand-in for the monitored server's thread-dump script: prints a thread dump of every JVM on
# this machine that jcmd can reach, taken with the JDK's jcmd.
exec jcmd 0 Thread.print
