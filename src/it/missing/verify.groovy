def log = new File(basedir, 'build.log').text
assert log.contains("Could not find value for property 'missing' in 'example.props:props' Check your dependencies")
assert !log.contains('Setting property')
assert !log.contains('Building missing')
