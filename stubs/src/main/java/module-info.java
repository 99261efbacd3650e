/** Stand-in for the progress-reporting module: only what this project calls. */
module com.sshtools.sequins {
	exports com.sshtools.sequins;
}
