package com.adobe.coldfusion.entman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.stream.Stream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.adobe.coldfusion.launcher.ServerConfigParser;

public class ClusterManagerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** A copy of the sample config dir, its registry pointing at the copied instances. */
	private File sample() throws Exception {
		Path from = Path.of(getClass().getResource("/cluster").toURI());
		Path to = tmp.getRoot().toPath();
		try (Stream<Path> paths = Files.walk(from)) {
			for (Path p : (Iterable<Path>) paths::iterator) {
				Path target = to.resolve(from.relativize(p).toString());
				if (Files.isDirectory(p)) {
					Files.createDirectories(target);
				} else {
					Files.copy(p, target);
				}
			}
		}
		Path registry = to.resolve("servers.xml");
		Files.writeString(registry, Files.readString(registry).replace("@BASE@", to.toString()));
		return to.toFile();
	}

	private static ClusterManager manager(File dir) {
		ClusterManager cm = new ClusterManager();
		cm.setConfigDir(dir.getPath());
		return cm;
	}

	private static String read(File dir, String path) throws Exception {
		return Files.readString(new File(dir, path).toPath());
	}

	private static ServerConfigParser serverXml(File dir, String inst) throws Exception {
		ServerConfigParser scp = new ServerConfigParser(dir + "/" + inst + "/runtime/conf/server.xml");
		scp.parse();
		return scp;
	}

	@Test
	public void buildsAClusterOfTwoInstancesAndMainRemovesIt() throws Exception {
		File dir = sample();
		ClusterManager cm = manager(dir);
		assertTrue(cm.addCluster("c1"));
		assertEquals("45564", manager(dir).getMulticastPort("c1"));
		assertTrue(read(dir, "cluster.xml").contains("<sessionreplication>true</sessionreplication>"));

		cm.addCluster("c1", "inst1");
		assertEquals("4001", serverXml(dir, "inst1").getReceiverPort());
		assertEquals("45564", serverXml(dir, "inst1").getMultiCastServicePort());
		assertTrue(read(dir, "inst1/runtime/conf/context.xml").contains("<!--<Manager pathname=\"\" />-->"));
		cm.addCluster("c1", "inst2");
		assertEquals("4002", serverXml(dir, "inst2").getReceiverPort());

		cm.setMulticastPort("c1", "45600");
		assertEquals("45600", serverXml(dir, "inst1").getMultiCastServicePort());
		assertEquals("45600", serverXml(dir, "inst2").getMultiCastServicePort());
		assertEquals(Arrays.asList("inst1", "inst2"), cm.getServers("c1"));
		assertEquals(Collections.singletonMap("c1", Arrays.asList("inst1", "inst2")), cm.doList());

		System.setProperty("cluster.configDir", dir.getPath());
		try {
			ClusterManager.main(new String[] { "c1" });
		} finally {
			System.clearProperty("cluster.configDir");
		}
		assertEquals(Collections.emptyList(), manager(dir).getClusters());
		for (String inst : new String[] { "inst1", "inst2" }) {
			String server = read(dir, inst + "/runtime/conf/server.xml");
			assertFalse(server.contains("<Cluster"));
			assertTrue(server.startsWith("<!-- Instance server configuration -->"));
			assertTrue(server.contains("<!-- One service, one engine -->"));
			assertTrue(server.contains("pattern=\"%h %l %u %t &quot;%r&quot; %s %b\""));
			assertTrue(server.endsWith("<!-- end of file -->\n"));
			assertTrue(read(dir, inst + "/runtime/conf/context.xml").contains("\n<Manager pathname=\"\" />\n"));
		}
	}

	@Test
	public void joiningAClusterWithoutSessionReplicationCommentsDistributable() throws Exception {
		File dir = sample();
		ClusterManager cm = manager(dir);
		cm.addCluster("c1", "inst1");
		cm.setSessionReplication("c1", false);
		// inst1 is the base server: its Manager is restored when replication goes off
		assertTrue(read(dir, "inst1/runtime/conf/context.xml").contains("\n<Manager pathname=\"\" />\n"));
		cm.addCluster("c1", "inst2");
		assertTrue(read(dir, "inst2/wwwroot/WEB-INF/web.xml").contains("\n<!--<distributable/>-->\n"));
		assertTrue(read(dir, "inst1/wwwroot/WEB-INF/web.xml").contains("\n    <distributable/>\n"));
		assertEquals("false", manager(dir).getSessionReplication("c1"));
	}

	@Test
	public void aNewClusterTakesTheNextFreeMulticastPortAndANameOnlyOnce() throws Exception {
		File dir = sample();
		ClusterManager cm = manager(dir);
		assertTrue(cm.addCluster("c1"));
		assertFalse(cm.addCluster("C1"));
		assertTrue(cm.addCluster("c2"));
		assertEquals("45565", manager(dir).getMulticastPort("c2"));
	}

	@Test
	public void aServerRegisteredWithoutADirectoryIsRemoteAndJoinsOnlyClusterXml() throws Exception {
		File dir = sample();
		Path registry = dir.toPath().resolve("servers.xml");
		Files.writeString(registry, Files.readString(registry).replace("</servers>", "<server><name>far</name></server></servers>"));
		manager(dir).addCluster("c1", "far");
		assertEquals(Arrays.asList("far"), manager(dir).getServers("c1"));
		assertFalse(read(dir, "inst1/runtime/conf/server.xml").contains("<Cluster"));
	}

	@Test
	public void anUnknownLocalServerChangesNothing() throws Exception {
		File dir = sample();
		manager(dir).addCluster("c1", "nosuch");
		assertEquals(Collections.emptyList(), manager(dir).getClusters());
	}

	@Test
	public void removingUncommentsIndentedLinesAndLeavesMissingFilesMissing() throws Exception {
		File dir = sample();
		Path context = dir.toPath().resolve("inst1/runtime/conf/context.xml");
		Path web = dir.toPath().resolve("inst1/wwwroot/WEB-INF/web.xml");
		Files.writeString(context, Files.readString(context).replace("<Manager pathname=\"\" />", "<!--<Manager pathname=\"\" />-->"));
		Files.writeString(web, Files.readString(web).replace("<distributable/>", "<!--<distributable/>-->"));
		Files.delete(dir.toPath().resolve("inst2/runtime/conf/context.xml"));
		Files.delete(dir.toPath().resolve("inst2/wwwroot/WEB-INF/web.xml"));
		ClusterManager cm = manager(dir);
		cm.addCluster("c1", "inst1");
		cm.addCluster("c1", "inst2");
		cm.removeCluster("c1");
		assertTrue(read(dir, "inst1/runtime/conf/context.xml").contains("\n<Manager pathname=\"\" />\n"));
		assertTrue(read(dir, "inst1/wwwroot/WEB-INF/web.xml").contains("\n<distributable/>\n"));
		assertFalse(new File(dir, "inst2/runtime/conf/context.xml").exists());
		assertFalse(new File(dir, "inst2/wwwroot/WEB-INF/web.xml").exists());
	}

	@Test
	public void aChangedPortIsSavedAndNewClustersTakeFreePorts() throws Exception {
		File dir = sample();
		Path registry = dir.toPath().resolve("servers.xml");
		Files.writeString(registry, Files.readString(registry).replace("</servers>", "<server><name>far</name></server></servers>"));
		ClusterManager cm = manager(dir);
		cm.addCluster("c1", "inst1");
		cm.addCluster("c2", "far");
		cm.addCluster("c3", "inst2");
		cm.setMulticastPort("c1", "45600");
		assertEquals("45600", manager(dir).getMulticastPort("c1"));
		assertEquals("45565", manager(dir).getMulticastPort("c2"));
		assertEquals("45566", manager(dir).getMulticastPort("c3"));
		assertEquals("45566", serverXml(dir, "inst2").getMultiCastServicePort());
	}
}
