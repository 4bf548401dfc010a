def log = new File(basedir, 'build.log').text
assert log.contains("Setting property 'q.release' to value '1.2.3'")
assert log.contains('Building copied 1.2.3 child acme')
