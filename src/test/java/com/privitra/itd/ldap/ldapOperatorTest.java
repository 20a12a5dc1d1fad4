/*
 * Tests ldapOperator against an in-memory LDAPS directory started once for the whole class. Before
 * any test, startDirectory makes a fresh self-signed certificate, points the JVM truststore at it,
 * loads stubs/directory.ldif and starts listening; stopDirectory shuts it down afterwards. Each
 * test checks one operator method against known entries, and the last two check that unknown
 * values, a wrong password and filter metacharacters yield empty results.
 */
package com.privitra.itd.ldap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSimpleBindRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.SimpleBindRequest;
import com.unboundid.util.ssl.KeyStoreKeyManager;
import com.unboundid.util.ssl.SSLUtil;
import com.unboundid.util.ssl.cert.ManageCertificates;

public class ldapOperatorTest {
	private static InMemoryDirectoryServer server;
	private final ldapOperator operator = new ldapOperator();

	@BeforeClass
	public static void startDirectory() throws Exception {
		int port = Integer.parseInt(ResourceBundle.getBundle("ldapConfig").getString("scsb.ldap.port"));
		String keystore = "target/directory.p12";
		// Removing any keystore left by an earlier run means the certificate below is always made
		// fresh.
		new File(keystore).delete();
		ManageCertificates.main(null, System.out, System.err, "generate-self-signed-certificate", "--keystore", keystore,
				"--keystore-password", "changeit", "--alias", "directory", "--subject-dn", "CN=localhost",
				"--subject-alternative-name-dns", "localhost");
		// The client trusts the self-signed certificate through these JVM-wide properties, read
		// when the default SSL context is first created, so they are set before any connection.
		System.setProperty("javax.net.ssl.trustStore", keystore);
		System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("o=scsb,c=tw");
		// A null schema turns off schema checking, so entries may use attributes such as titleno
		// that no standard schema defines.
		config.setSchema(null);
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPSConfig("default", InetAddress.getLoopbackAddress(), port,
				new SSLUtil(new KeyStoreKeyManager(keystore, "changeit".toCharArray()), null).createSSLServerSocketFactory(), null));
		// Like the directories that take a simple bind with an empty password as an anonymous bind.
		config.addInMemoryOperationInterceptor(new InMemoryOperationInterceptor() {
			@Override
			public void processSimpleBindRequest(InMemoryInterceptedSimpleBindRequest request) {
				// The anonymous bind then succeeds, which is why a test checks that an empty
				// password still yields no attributes.
				if (request.getRequest().getPassword().getValue().length == 0) request.setRequest(new SimpleBindRequest());
			}
		});
		server = new InMemoryDirectoryServer(config);
		// True clears any existing entries first; the path is relative to the working directory.
		server.importFromLDIF(true, "stubs/directory.ldif");
		server.startListening();
	}

	@AfterClass
	public static void stopDirectory() {
		server.shutDown(true);
	}

	@Test
	public void getUserDirectoryNameGivesFullDN() {
		assertEquals("cn=10001,ou=A01,o=scsb,c=tw", operator.getUserDirectoryName("10001"));
	}

	@Test
	public void userLoginLdapGivesOwnAttributes() {
		Map<String, Object> user = operator.userLoginLdap("cn=10001,ou=A01,o=scsb,c=tw", "pass10001");
		assertEquals("Chen Mei-Ling", user.get("fullName"));
		// The multi-valued securityEquals comes back as a List, compared here in the order the
		// values are stored.
		assertEquals(Arrays.asList("cn=itadmin,o=scsb,c=tw", "cn=approver,o=scsb,c=tw"), user.get("securityEquals"));
		assertTrue(operator.userLoginLdap("cn=10001,ou=A01,o=scsb,c=tw", "").isEmpty());
	}

	@Test
	public void queryUserGivesCNArguments() {
		Map<String, Object> user = operator.queryUser("10001");
		// The key set must match exactly, so extra or missing attributes both fail.
		assertEquals(new HashSet<String>(Arrays.asList("cn", "fullName", "mail", "departmentNumber", "titleno", "securityEquals")), user.keySet());
		assertEquals("A01", user.get("departmentNumber"));
	}

	@Test
	public void queryOrgGivesOUArguments() {
		Map<String, Object> org = operator.queryOrg("A01");
		assertEquals(new HashSet<String>(Arrays.asList("ou", "description")), org.keySet());
		assertEquals("Information Technology", org.get("description"));
	}

	@Test
	public void queryApproversGivesEachSupervisorOfLevel() {
		List<Map<String, Object>> approvers = operator.queryApprovers("A01", "2");
		assertEquals(2, approvers.size());
		// Comparing as sets lets the directory return the two supervisors in either order.
		assertEquals(new HashSet<Object>(Arrays.asList("10001", "10002")),
				new HashSet<Object>(Arrays.asList(approvers.get(0).get("cn"), approvers.get(1).get("cn"))));
	}

	@Test
	public void unknownValuesAndWrongPasswordFindNothing() {
		// An unknown employee gives an empty string, not null.
		assertEquals("", operator.getUserDirectoryName("99999"));
		assertTrue(operator.queryUser("99999").isEmpty());
		assertTrue(operator.userLoginLdap("cn=10001,ou=A01,o=scsb,c=tw", "wrong").isEmpty());
		assertTrue(operator.queryApprovers("A01", "9").isEmpty());
	}

	@Test
	public void filterMetacharactersMatchNobody() {
		// Each value is a lone asterisk, which would match every entry if passed into a filter
		// unescaped.
		assertEquals("", operator.getUserDirectoryName("*"));
		assertTrue(operator.queryUser("*").isEmpty());
		assertTrue(operator.queryOrg("*").isEmpty());
		assertTrue(operator.queryApprovers("A01", "*").isEmpty());
	}
}
