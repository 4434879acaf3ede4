/**
 * Stand-ins for the programs around the agent bundle: the host launcher, the cloud server and the
 * devices. None of them is part of the agent.
 */
package com.aldero.stubs;
