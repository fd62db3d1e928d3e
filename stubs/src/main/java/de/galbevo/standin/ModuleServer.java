// Stand-in host: a plain implementation of the server's API for this project's examples and tests.
package de.galbevo.standin;

import de.galbevo.firstspirit.access.BaseContext;
import de.galbevo.firstspirit.access.Connection;
import de.galbevo.firstspirit.access.ConnectionManager;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.agency.GlobalWebAppId;
import de.galbevo.firstspirit.agency.ModuleAdminAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.WebAppId;
import de.galbevo.firstspirit.io.FileHandle;
import de.galbevo.firstspirit.io.FileSystem;
import de.galbevo.firstspirit.module.descriptor.ComponentDescriptor;
import de.galbevo.firstspirit.module.descriptor.ModuleDescriptor;
import de.galbevo.firstspirit.module.descriptor.ProjectAppDescriptor;
import de.galbevo.firstspirit.module.descriptor.ServiceDescriptor;
import de.galbevo.firstspirit.module.descriptor.WebAppDescriptor;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A server that keeps its state in a folder, where a user can see it:
 * <pre>
 * server.log                                          connections and installations
 * modules/NAME/module.xml, module.properties          installed modules (version, trusted)
 * services/NAME/service.properties, config files      services (autostart, running)
 * projects/PROJECT/                                   projects, made by the user
 * projects/PROJECT/projectapps/MODULE/COMPONENT/      project apps and their config files
 * projects/PROJECT/webapps/SCOPE/MODULE/COMPONENT/    web apps and their config files
 * projects/PROJECT/webapps/SCOPE.war                  a deployed project web app
 * webapps/ID/webapp.properties, MODULE/COMPONENT/     global web apps; webapps/ID.war when deployed
 * </pre>
 * A module file (.fsm) is a zip holding META-INF/module.xml: a module element with name, version
 * and components, whose children project-app, web-app, service and public each have a name.
 */
public class ModuleServer implements Connection, ModuleAdminAgent {
	/** The system property that names the server's folder. */
	public static final String FOLDER_PROPERTY = "standin.server.dir";

	private final Path _root;
	private final String _address;
	private boolean _connected;

	/**
	 * Host, port, mode and user only build the address text used in error messages and the log;
	 * unlike a real server connection, which reaches a server at that host and port, this stub
	 * opens no network connection and keeps all its state in the folder root.
	 */
	public ModuleServer(Path root, String host, int port, int mode, String user) {
		_root = root;
		_address = user + "@" + host + ":" + port + " via " + (mode == ConnectionManager.HTTP_MODE ? "HTTP" : "socket");
	}

	@Override
	public void connect() throws IOException {
		if (_root == null || !Files.isDirectory(_root)) {
			throw new IOException("No server at " + _address + ": its folder " + _root + " is missing (system property "
				+ FOLDER_PROPERTY + ")");
		}
		_connected = true;
		log("connected " + _address);
	}

	@Override
	public boolean isConnected() {
		return _connected;
	}

	@Override
	public void disconnect() {
		_connected = false;
	}

	@Override
	public void close() {
		_connected = false;
	}

	@Override
	public SpecialistsBroker getBroker() {
		return new Broker(BaseContext.Env.DESKTOP).put(ModuleAdminAgent.TYPE, this);
	}

	@Override
	public Project getProjectByName(String name) {
		return Files.isDirectory(_root.resolve("projects").resolve(name)) ? () -> name : null;
	}

	private void log(String line) {
		write(_root.resolve("server.log"), LocalDateTime.now() + " " + line + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
	}

	@Override
	public Collection<ModuleDescriptor> getModules() {
		final List<ModuleDescriptor> modules = new ArrayList<>();
		for (Path module : list(_root.resolve("modules"))) {
			modules.add(descriptor(read(module.resolve("module.xml"))));
		}
		return modules;
	}

	@Override
	public ModuleResult install(InputStream fsm, boolean updateUsages) throws IOException {
		final ZipInputStream zip = new ZipInputStream(fsm);
		for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
			if (entry.getName().equals("META-INF/module.xml")) {
				final byte[] xml = zip.readAllBytes();
				final ModuleDescriptor descriptor = descriptor(xml);
				final Path module = _root.resolve("modules").resolve(descriptor.getName());
				Files.createDirectories(module);
				Files.write(module.resolve("module.xml"), xml);
				final Properties properties = properties(module.resolve("module.properties"));
				properties.setProperty("version", descriptor.getVersion());
				properties.putIfAbsent("trusted", "false");
				store(properties, module.resolve("module.properties"));
				for (ComponentDescriptor component : descriptor.getComponents()) {
					final Path service = _root.resolve("services").resolve(component.getName());
					if (component instanceof ServiceDescriptor && !Files.exists(service)) {
						Files.createDirectories(service);
						store(properties("autostart", "false", "running", "false"), service.resolve("service.properties"));
					}
				}
				log("installed " + descriptor.getName() + " " + descriptor.getVersion() + (updateUsages ? ", usages updated" : ""));
				return () -> descriptor;
			}
		}
		throw new IOException("Not a module file: it holds no META-INF/module.xml");
	}

	@Override
	public void setTrusted(String moduleName, boolean trusted) {
		final Path file = module(moduleName).resolve("module.properties");
		final Properties properties = properties(file);
		properties.setProperty("trusted", String.valueOf(trusted));
		store(properties, file);
	}

	@Override
	public void uninstall(String moduleName, boolean removeUsages) {
		final Path module = module(moduleName);
		final List<Path> usages = new ArrayList<>();
		for (Path project : list(_root.resolve("projects"))) {
			usages.add(project.resolve("projectapps").resolve(moduleName));
			list(project.resolve("webapps")).forEach(scope -> usages.add(scope.resolve(moduleName)));
		}
		list(_root.resolve("webapps")).forEach(webApp -> usages.add(webApp.resolve(moduleName)));
		usages.removeIf(usage -> !Files.exists(usage));
		if (usages.stream().anyMatch(usage -> !list(usage).isEmpty()) && !removeUsages) {
			throw new IllegalStateException("Module " + moduleName + " is still used: " + usages);
		}
		for (ComponentDescriptor component : descriptor(read(module.resolve("module.xml"))).getComponents()) {
			if (component instanceof ServiceDescriptor) {
				usages.add(_root.resolve("services").resolve(component.getName()));
			}
		}
		usages.add(module);
		usages.forEach(ModuleServer::delete);
		log("uninstalled " + moduleName);
	}

	@Override
	public FileSystem<?> getProjectAppConfig(String moduleName, String componentName, Project project) {
		final List<Path> folders = new ArrayList<>();
		if (project == null) {
			folders.add(_root.resolve("services").resolve(componentName));
		} else {
			final Path projectFolder = _root.resolve("projects").resolve(project.getName());
			folders.add(projectFolder.resolve("projectapps").resolve(moduleName).resolve(componentName));
			list(projectFolder.resolve("webapps")).forEach(scope -> folders.add(scope.resolve(moduleName).resolve(componentName)));
		}
		folders.removeIf(folder -> !Files.isDirectory(folder));
		return folders.isEmpty() ? null : new ConfigFiles(folders);
	}

	@Override
	public void installProjectApp(String moduleName, String componentName, Project project) {
		component(moduleName, componentName, ProjectAppDescriptor.class);
		createDirectories(projectFolder(project).resolve("projectapps").resolve(moduleName).resolve(componentName));
		log("installed project app " + componentName + " in " + project.getName());
	}

	@Override
	public void uninstallProjectApp(String moduleName, String componentName, Project project) {
		delete(projectFolder(project).resolve("projectapps").resolve(moduleName).resolve(componentName));
		log("uninstalled project app " + componentName + " from " + project.getName());
	}

	@Override
	public void installWebApp(String moduleName, String componentName, WebAppId webAppId) {
		component(moduleName, componentName, WebAppDescriptor.class);
		createDirectories(webAppFolder(webAppId).resolve(moduleName).resolve(componentName));
		log("installed web app " + componentName + " in " + webAppFolder(webAppId));
	}

	@Override
	public void uninstallWebApp(String moduleName, String componentName, WebAppId webAppId) {
		if (!Files.exists(webAppFolder(webAppId).resolve(moduleName).resolve(componentName))) {
			return;
		}
		delete(webAppFolder(webAppId).resolve(moduleName).resolve(componentName));
		log("uninstalled web app " + componentName + " from " + webAppFolder(webAppId));
	}

	@Override
	public GlobalWebAppId createGlobalWebApp(String id, String contextName, String description) {
		final GlobalWebAppId webAppId = new GlobalWebAppId(id);
		createDirectories(webAppFolder(webAppId));
		store(properties("contextName", contextName, "description", description), webAppFolder(webAppId).resolve("webapp.properties"));
		log("created global web app " + id);
		return webAppId;
	}

	@Override
	public boolean deployWebApp(WebAppId webAppId) {
		final Path folder = webAppFolder(webAppId);
		if (!Files.isDirectory(folder)) {
			return false;
		}
		try (OutputStream out = Files.newOutputStream(war(webAppId)); ZipOutputStream war = new ZipOutputStream(out);
			Stream<Path> files = Files.walk(folder)) {
			for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
				war.putNextEntry(new ZipEntry(folder.relativize(file).toString().replace('\\', '/')));
				Files.copy(file, war);
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		log("deployed " + war(webAppId));
		return true;
	}

	@Override
	public InputStream downloadWebApp(WebAppId webAppId) throws IOException {
		if (!Files.exists(war(webAppId))) {
			throw new IOException("Web app " + webAppFolder(webAppId) + " is not deployed");
		}
		return Files.newInputStream(war(webAppId));
	}

	@Override
	public void setAutostart(String serviceName, boolean autostart) {
		setService(serviceName, "autostart", autostart);
	}

	@Override
	public void startService(String serviceName) {
		setService(serviceName, "running", true);
	}

	@Override
	public void stopService(String serviceName) {
		setService(serviceName, "running", false);
	}

	private void setService(String serviceName, String key, boolean value) {
		final Path file = _root.resolve("services").resolve(serviceName).resolve("service.properties");
		if (!Files.exists(file)) {
			throw new IllegalArgumentException("No service " + serviceName);
		}
		final Properties properties = properties(file);
		properties.setProperty(key, String.valueOf(value));
		store(properties, file);
		log("service " + serviceName + " " + key + "=" + value);
	}

	private Path module(String moduleName) {
		final Path module = _root.resolve("modules").resolve(moduleName);
		if (!Files.isDirectory(module)) {
			throw new IllegalArgumentException("No module " + moduleName);
		}
		return module;
	}

	private void component(String moduleName, String componentName, Class<? extends ComponentDescriptor> type) {
		for (ComponentDescriptor component : descriptor(read(module(moduleName).resolve("module.xml"))).getComponents()) {
			if (component.getName().equals(componentName) && type.isInstance(component)) {
				return;
			}
		}
		throw new IllegalArgumentException("Module " + moduleName + " has no " + type.getSimpleName() + " " + componentName);
	}

	private Path projectFolder(Project project) {
		if (project == null) {
			throw new IllegalArgumentException("No project given");
		}
		return _root.resolve("projects").resolve(project.getName());
	}

	private Path webAppFolder(WebAppId webAppId) {
		return webAppId instanceof GlobalWebAppId ? _root.resolve("webapps").resolve(((GlobalWebAppId) webAppId).getGlobalWebAppId())
			: projectFolder(webAppId.getProject()).resolve("webapps").resolve(webAppId.getScope().name());
	}

	private Path war(WebAppId webAppId) {
		return webAppFolder(webAppId).resolveSibling(webAppFolder(webAppId).getFileName() + ".war");
	}

	private static ModuleDescriptor descriptor(byte[] xml) {
		try {
			final Element module = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml))
				.getDocumentElement();
			final List<ComponentDescriptor> components = new ArrayList<>();
			final NodeList nodes = ((Element) module.getElementsByTagName("components").item(0)).getChildNodes();
			for (int i = 0; i < nodes.getLength(); i++) {
				if (nodes.item(i) instanceof Element) {
					final Element component = (Element) nodes.item(i);
					final String name = component.getElementsByTagName("name").item(0).getTextContent().trim();
					components.add(component.getTagName().equals("project-app") ? new ProjectAppDescriptor(name)
						: component.getTagName().equals("web-app") ? new WebAppDescriptor(name)
						: component.getTagName().equals("service") ? new ServiceDescriptor(name) : new ComponentDescriptor(name));
				}
			}
			return new ModuleDescriptor(text(module, "name"), text(module, "version"), components.toArray(new ComponentDescriptor[0]));
		} catch (Exception e) {
			throw new IllegalArgumentException("module.xml not readable: " + e, e);
		}
	}

	private static String text(Element element, String child) {
		for (org.w3c.dom.Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node.getNodeName().equals(child)) {
				return node.getTextContent().trim();
			}
		}
		throw new IllegalArgumentException("module.xml has no " + child);
	}

	private static List<Path> list(Path folder) {
		if (!Files.isDirectory(folder)) {
			return List.of();
		}
		try (Stream<Path> children = Files.list(folder)) {
			return children.filter(Files::isDirectory).sorted().toList();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private static Properties properties(String... keysAndValues) {
		final Properties properties = new Properties();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			properties.setProperty(keysAndValues[i], String.valueOf(keysAndValues[i + 1]));
		}
		return properties;
	}

	private static Properties properties(Path file) {
		final Properties properties = new Properties();
		if (!Files.exists(file)) {
			return properties;
		}
		try (InputStream in = Files.newInputStream(file)) {
			properties.load(in);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return properties;
	}

	private static void store(Properties properties, Path file) {
		try (OutputStream out = Files.newOutputStream(file)) {
			properties.store(out, null);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private static byte[] read(Path file) {
		try {
			return Files.readAllBytes(file);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private static void write(Path file, String text, StandardOpenOption... options) {
		try {
			Files.writeString(file, text, options);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private static void createDirectories(Path folder) {
		try {
			Files.createDirectories(folder);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private static void delete(Path path) {
		if (!Files.exists(path)) {
			return;
		}
		try (Stream<Path> files = Files.walk(path)) {
			files.sorted(Comparator.reverseOrder()).forEach(file -> file.toFile().delete());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** The configuration files of a component, in each of its folders. */
	private static final class ConfigFiles implements FileSystem<FileHandle> {
		private final List<Path> _folders;

		ConfigFiles(List<Path> folders) {
			_folders = folders;
		}

		@Override
		public FileHandle obtain(String path) {
			return in -> {
				try (in) {
					final byte[] content = in.readAllBytes();
					for (Path folder : _folders) {
						Files.write(folder.resolve(path), content);
					}
				}
			};
		}
	}
}
