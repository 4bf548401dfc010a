/*
 * Injects values taken from other poms into the current Maven build before it runs. After projects
 * are read, it finds the "se.lantalia.maven:dynamic-properties" plugin in the current project and
 * parses its configuration XML into replace entries with XMLHandler. For each entry,
 * resolveTheWorld downloads the pom of the matching plugin dependency and its parent chain, and
 * resolveProperties expands ${...} references in the merged properties. The chosen value is stored
 * as a user property under a new name. The current project is then rebuilt with those user
 * properties and swapped into the session.
 */
package se.lantalia.maven.dynamic.properties;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.maven.AbstractMavenLifecycleParticipant;
import org.apache.maven.MavenExecutionException;
import org.apache.maven.execution.MavenSession;
import org.apache.maven.model.Dependency;
import org.apache.maven.model.Model;
import org.apache.maven.model.Parent;
import org.apache.maven.model.Plugin;
import org.apache.maven.model.io.xpp3.MavenXpp3Reader;
import org.apache.maven.project.MavenProject;
import org.apache.maven.project.ProjectBuilder;
import org.apache.maven.project.ProjectBuildingRequest;
import org.codehaus.plexus.component.annotations.Component;
import org.codehaus.plexus.component.annotations.Requirement;
import org.codehaus.plexus.logging.Logger;
import org.sonatype.aether.RepositorySystem;
import org.sonatype.aether.resolution.ArtifactRequest;
import org.sonatype.aether.resolution.ArtifactResult;
import org.sonatype.aether.util.artifact.DefaultArtifact;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Registered as a Plexus component with the lifecycle participant role, so Maven calls
 * afterProjectsRead once every project model has been read.
 */
@Component(role = AbstractMavenLifecycleParticipant.class)
public class DynamicProperty extends AbstractMavenLifecycleParticipant {

    @Requirement
    private Logger logger;
    /**
     * Used only to rebuild the current project after the user properties change.
     */
    @SuppressWarnings("UnusedDeclaration")
    @Requirement
    protected ProjectBuilder projectBuilder;
    /**
     * Used by resolveTheWorld to fetch pom artifacts from the remote plugin repositories.
     */
    @SuppressWarnings("UnusedDeclaration")
    @Requirement
    private RepositorySystem repoSystem;

    public void afterProjectsRead(MavenSession session) throws MavenExecutionException {
        logger.info("Replacing property values");
        Plugin plugin = session.getCurrentProject().getPlugin("se.lantalia.maven:dynamic-properties");
        // If the plugin is absent or has no configuration, the method does nothing and the build
        // continues unchanged.
        if (plugin != null) {
            Object configuration = plugin.getConfiguration();
            if (configuration != null) {
                try {
                    // Keyed by replacepropertyname. If two replace entries share a target name,
                    // the later entry's value overwrites the earlier one.
                    Map<String, String> result = new HashMap<String, String>();
                    List<Replace> replaces = scanConfiguration(configuration);
                    List<Dependency> dependencies = plugin.getDependencies();
                    for (Replace replace : replaces) {
                        boolean found = false;
                        for (Dependency dependency : dependencies) {
                            // Only groupId and artifactId are compared, not the version. A
                            // dependency with groupId "org.example" and artifactId "conf" matches
                            // key="org.example:conf".
                            String key = dependency.getGroupId() + ":" + dependency.getArtifactId();
                            if (!key.equals(replace.key)) {
                                continue;
                            }
                            // The pom is resolved anew for every matching dependency, with no
                            // caching. The first matching dependency whose properties contain the
                            // name wins.
                            Properties properties = resolveTheWorld(session, dependency.getGroupId(),
                                    dependency.getArtifactId(), dependency.getVersion(), dependency.getScope());
                            String property = properties.getProperty(replace.propertyname);
                            if (property != null) {
                                result.put(replace.replacepropertyname, property);
                                found = true;
                                break;
                            }
                        }
                        // Every replace entry must find a value; one miss stops the whole build.
                        if (!found) {
                            logger.error("Could not find value for property '" + replace.propertyname + "' in '"
                                    + replace.key
                                    + "' Check your dependencies");
                            throw new MavenExecutionException(
                                    "Could not find value for property '" + replace.propertyname,
                                    new Exception("Could not find value for property '" + replace.propertyname));
                        }
                    }
                    // The session's user properties are changed in place, then handed to the
                    // building request so the rebuilt model interpolates with them.
                    Properties userProperties = session.getUserProperties();
                    for (String key : result.keySet()) {
                        userProperties.put(key, result.get(key));
                        logger.info("Setting property '" + key + "' to value '" + result.get(key) + "'");
                    }

                    ProjectBuildingRequest projectBuildingRequest = session.getProjectBuildingRequest();
                    projectBuildingRequest.setUserProperties(userProperties);

                    // Rebuild the current project so the new user properties take effect
                    MavenProject project = projectBuilder
                            .build(session.getCurrentProject().getModel().getPomFile(),
                                    projectBuildingRequest)
                            .getProject();
                    // The rebuilt project is appended at the end of the session's project list,
                    // not put back at the old project's position.
                    session.getProjects().remove(session.getCurrentProject());
                    session.getProjects().add(project);
                    session.setCurrentProject(project);
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                    // MavenExecutionException is rethrown unchanged; any other exception is
                    // wrapped so Maven reports it as a build failure.
                    throw e instanceof MavenExecutionException ? (MavenExecutionException) e
                            : new MavenExecutionException(e.getMessage(), e);
                }
            }
        }

    }

    /**
     * Relies on the configuration object's string form being XML that contains the replace
     * elements.
     */
    private List<Replace> scanConfiguration(Object configuration) throws ParserConfigurationException, SAXException,
            IOException {
        XMLHandler handler = new XMLHandler();
        SAXParserFactory factory = SAXParserFactory.newInstance();
        // With this feature set, a configuration containing a DOCTYPE makes parsing throw instead
        // of processing a DTD.
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        SAXParser parser = factory.newSAXParser();
        // getBytes uses the platform default charset, so non-ASCII attribute values depend on that
        // encoding.
        parser.parse(new ByteArrayInputStream(configuration.toString().getBytes()), handler);
        return handler.getResult();
    }

    /**
     * Holds the three attributes of one replace element. Any of them is null if the attribute was
     * not written.
     */
    private static class Replace {

        private String key;
        private String propertyname;
        private String replacepropertyname;

    }

    /**
     * Resolves the pom of the given artifact and collects its properties, including those inherited from parents.
     */
    @SuppressWarnings({"FieldNamingConvention", "MethodMayBeStatic"})
    private Properties resolveTheWorld(MavenSession session, String groupId, String artifactId, String version,
                                       String scope) throws Exception {
        ArtifactRequest request = new ArtifactRequest();
        // Requests the pom itself, not the jar. For example, "org.example:conf:pom:1.0" resolves
        // to that artifact's pom file.
        request.setArtifact(
                new DefaultArtifact(groupId + ":" + artifactId + ":" + "pom" + ":" + version));
        request.setRepositories(session.getCurrentProject().getRemotePluginRepositories());
        ArtifactResult artifactResult = repoSystem.resolveArtifact(session.getRepositorySession(), request);
        File pomFile = artifactResult.getArtifact().getFile();
        Properties properties = new Properties();
        MavenXpp3Reader mavenReader = new MavenXpp3Reader();
        // The reader is closed in the finally block even when parsing the model fails.
        FileReader reader = new FileReader(pomFile);
        Model model;
        try {
            model = mavenReader.read(reader);
        } finally {
            reader.close();
        }
        model.setPomFile(pomFile);
        MavenProject project = new MavenProject(model);
        // The parent chain is resolved recursively first and added before this pom's own
        // properties. This way a child's value overrides its parent's value for the same name.
        if (project.getModel().getParent() != null) {
            Parent parent = project.getModel().getParent();
            properties.putAll(resolveTheWorld(session, parent.getGroupId(), parent.getArtifactId(), parent.getVersion(),
                    "compile"));
        }
        properties.putAll(project.getProperties());
        // References are expanded at each level, so a parent's values are already expanded when
        // the child's set is merged in.
        return resolveProperties(properties);
    }

    /**
     * Replaces ${name} references in property values with values of other properties in the same set.
     */
    private Properties resolveProperties(Properties properties) {
        Set<Map.Entry<Object, Object>> entrySet = properties.entrySet();
        for (Map.Entry<Object, Object> entry : entrySet) {
            Object tmpValue = entry.getValue();
            if (tmpValue != null) {
                String value = tmpValue.toString();
                Map<String, String> replacers = new HashMap<String, String>();
                char charArray[] = value.toCharArray();
                // start marks the index of a "${" and buff collects text from the "$" up to the
                // closing "}". For a value of "${a}-x" with a=1: at "}", buff holds "${a", so prop
                // is "a"; buff becomes "${a}"; the mapping "${a}"→"1" yields "1-x".
                int start = -1;
                StringBuffer buff = new StringBuffer();
                for (int i = 0; i < charArray.length; i++) {
                    if (charArray[i] == '$' && i + 1 < charArray.length && charArray[i + 1] == '{') {
                        start = i;
                        buff.append(charArray[i]);
                    } else if (start != -1 && charArray[i] == '}') {
                        String prop = buff.toString().substring(2);
                        buff.append(charArray[i]);
                        start = -1;
                        String propertyValue = properties.getProperty(prop);
                        // Unknown references stay in the value as written. Substituted values are
                        // not scanned again, so a reference inside a replacement is left
                        // unexpanded.
                        if (propertyValue != null) {
                            replacers.put(buff.toString(), propertyValue);
                        }
                        buff = new StringBuffer();
                    } else if (start != -1) {
                        buff.append(charArray[i]);
                    }
                }
                Set<String> keySet = replacers.keySet();
                for (String key : keySet) {
                    // Pattern.quote and quoteReplacement make the replacement literal, so "$" or
                    // "\" in keys or values are not read as regex syntax.
                    value = value.replaceAll(Pattern.quote(key), Matcher.quoteReplacement(replacers.get(key)));
                }
                // Each value is written back under its existing key, so entries processed later
                // see the expanded form of earlier ones.
                properties.put(entry.getKey(), value);
            }
        }
        return properties;
    }

    /**
     * Collects one Replace per element named replace, at any nesting depth, in document order.
     */
    public static class XMLHandler extends DefaultHandler {

        private List<Replace> result = new ArrayList<Replace>();

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {

            // The name comparison ignores case, so "Replace" and "REPLACE" are accepted too.
            if (qName.equalsIgnoreCase("replace")) {
                Replace r = new Replace();
                r.key = attributes.getValue("key");
                r.propertyname = attributes.getValue("propertyname");
                r.replacepropertyname = attributes.getValue("replacepropertyname");
                result.add(r);
            }
        }

        /**
         * Returns the handler's own list, which the caller then iterates.
         */
        private List<Replace> getResult() {
            return result;
        }
    }
}
