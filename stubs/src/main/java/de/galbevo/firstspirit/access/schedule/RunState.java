// Stand-in for the server's API, written from this project's callers.
package de.galbevo.firstspirit.access.schedule;

public enum RunState {
	NOT_STARTED, RUNNING, FINISHED, FAILED
}
