USES_PROJECTS = common \
	daq
