/*
 * Looks up people and organisational units in an LDAP directory and checks a user's password by
 * binding as that user. The constructor reads the connection settings and returned-attribute lists
 * once from a resource bundle into fields, and every connection and search reads those fields.
 * Each public method opens its own LDAPS context, runs a single lookup under o=scsb,c=tw, and
 * closes the context in a finally block. Entries are flattened into maps: securityEquals keeps all
 * of its values in a Vector, and each other attribute keeps one String value. On a NamingException
 * the method logs it and returns whatever it has gathered, often an empty string, map or list.
 */
package com.privitra.itd.ldap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;

import org.apache.log4j.Logger;

public class ldapOperator {
	private Logger log = Logger.getLogger(ldapOperator.class);
	
	/**
	 * The driver is the JNDI initial context factory class name, and both connection methods pass
	 * it on. username and password are the service account used for every search.
	 */
	private String driver;
	private String host;
	private String port;
	private String username;
	private String password;
	private String ldapURL;
	/**
	 * Attribute names returned by organisation searches. The field stays null when the configured
	 * list is empty, and JNDI then returns all attributes.
	 */
	private String[]ldapOUArgs;
	/**
	 * Attribute names returned by person searches and read back at login. A null value means all
	 * attributes, as with the OU list.
	 */
	private String[]ldapCNArgs;
	
	/**
	 * 构造时加载Ldap参数
	 */
	public ldapOperator(){
		// Only IOException is caught here, and the fields it leaves unset stay null for later
		// connections.
		try {
			loadLdapParameters();
		} catch (IOException e) {
			// The stack trace is rendered into a string so the same text can go to both standard
			// output and the log.
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			PrintStream pstrm = new PrintStream(bytes, true);
			e.printStackTrace(pstrm);
			System.out.println(bytes.toString());
			log.info(bytes.toString());
		}
	}
	
	/**
	 * 加载Ldap参数
	 * @throws IOException
	 */
	private void loadLdapParameters() throws IOException {
		// With Locale.TAIWAN, lookup tries ldapConfig_zh_TW first, then falls back through the
		// locale chain to the base ldapConfig bundle.
		ResourceBundle bundle = ResourceBundle.getBundle("ldapConfig", Locale.TAIWAN);
		driver = bundle.getString("scsb.ldap.driver");
		host = bundle.getString("scsb.ldap.host");
		port = bundle.getString("scsb.ldap.port");
		username = bundle.getString("scsb.ldap.username");
		password = bundle.getString("scsb.ldap.password");
		
		String ouarguments = bundle.getString("scsb.ldap.ou.arguments");
		String cnarguments = bundle.getString("scsb.ldap.cn.arguments");
		if (ouarguments==null) ouarguments = "";
		if (cnarguments==null) cnarguments = "";
		ldapURL = new StringBuilder("ldaps://").append(host).append(":").append(port).toString();
		
		// A comma list is split without trimming, so "cn,mail" gives {"cn","mail"}, but "cn, mail"
		// keeps the leading space in " mail".
		if (!"".equals(ouarguments)) ldapOUArgs = ouarguments.split(",");
		if (!"".equals(cnarguments)) ldapCNArgs = cnarguments.split(",");
	}
	
	/**
	 * 初始化一个Ldap对象
	 * @return
	 * @throws NamingException
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private LdapContext initLdapConnection() throws NamingException {
		// The bind happens inside the InitialLdapContext constructor, so bad service credentials
		// surface as a NamingException to the caller's catch block.
		Hashtable env = new Hashtable();
		env.put(Context.INITIAL_CONTEXT_FACTORY, driver);
		env.put(Context.SECURITY_AUTHENTICATION, "simple");
		env.put(Context.PROVIDER_URL, ldapURL);
		env.put(Context.SECURITY_PRINCIPAL, username);
		env.put(Context.SECURITY_CREDENTIALS, password);
		LdapContext ctx = new InitialLdapContext(env, null);
		return ctx;
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private LdapContext initLdapConnection(String userdn,String passwd) throws NamingException {
		// A simple bind with an empty password would be taken as an anonymous bind.
		if (passwd == null || passwd.isEmpty()) throw new AuthenticationException("empty password");
		// Binding as the given DN with the given password is the actual password check. A wrong
		// password raises AuthenticationException from the constructor below.
		Hashtable env = new Hashtable();
		env.put(Context.INITIAL_CONTEXT_FACTORY, driver);
		env.put(Context.SECURITY_AUTHENTICATION, "simple");
		env.put(Context.PROVIDER_URL, ldapURL);
		env.put(Context.SECURITY_PRINCIPAL, userdn);
		env.put(Context.SECURITY_CREDENTIALS, passwd);
		LdapContext ctx = new InitialLdapContext(env, null);
		return ctx;
	}
	
	/**
	 * 关闭Ldap连接对象
	 * @param ctx
	 * @throws NamingException
	 */
	private void closeLdapConnection(LdapContext ctx) throws NamingException {
		// Callers close in finally even when opening failed and the context is still null.
		if (ctx != null)
			ctx.close();
	}
	
	/**
	 * 转义Ldap过滤条件中的特殊字符
	 * @param value
	 * @return
	 */
	private static String escapeLdapFilter(String value) {
		// Backslash, asterisk, parentheses and NUL are turned into backslash-hex form so that
		// input cannot change the filter's structure.
		if (value == null) return null;
		StringBuilder sb = new StringBuilder();
		// For example, a*(b becomes a\2a\28b, and every other character is copied unchanged.
		for (char c : value.toCharArray()) {
			switch (c) {
				case '\\': sb.append("\\5c"); break;
				case '*': sb.append("\\2a"); break;
				case '(': sb.append("\\28"); break;
				case ')': sb.append("\\29"); break;
				case '\0': sb.append("\\00"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	/**
	 * 查询参数
	 * @param ldapSearchScope
	 * @param ldapObjType
	 * @return
	 */
	private SearchControls getSearchControls(int ldapSearchScope,int ldapObjType){
		// A scope other than one level or subtree keeps the SearchControls default, object scope.
		SearchControls control = new SearchControls();
		
		//设置查询范围
		if (ldapSearchScope == SearchControls.ONELEVEL_SCOPE)
			control.setSearchScope(SearchControls.ONELEVEL_SCOPE);
		else if (ldapSearchScope == SearchControls.SUBTREE_SCOPE)
			control.setSearchScope(SearchControls.SUBTREE_SCOPE);
		
		//设置返回属性字段
		if (ldapObjType == 1)
			control.setReturningAttributes(ldapOUArgs);
		else if (ldapObjType == 2)
			control.setReturningAttributes(ldapCNArgs);
		// With ldapObjType 1 the OU list is used and with 2 the CN list. Any other value leaves
		// the returning attributes at the default, which is all of them.
		return control;
	}
	
	/**
	 * 查询用户的DirectoryName
	 * @param empno
	 * @return
	 */
	public String getUserDirectoryName(String empno){
		// An empty string is returned when nothing matches or the search fails.
		String directoryname = "";
		LdapContext ldapctx = null;
		try {
			ldapctx = initLdapConnection();
			String basedn = "o=scsb,c=tw";
			// For empno A01 the filter is (&(cn=A01)(objectClass=svperson)).
			String filter = new StringBuilder("(&(cn=").append(escapeLdapFilter(empno)).append(")(objectClass=svperson))").toString();
			// Built directly rather than through getSearchControls because only each result's name
			// is used, not its attributes.
			SearchControls controls = new SearchControls();
			controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
			NamingEnumeration<?> results = ldapctx.search(basedn, filter, controls);
			// When several entries match, each one overwrites the last, so the final match is
			// returned.
			while (results.hasMore()) {
				SearchResult sr = (SearchResult) results.next();
				// getName is relative to the search base, so appending the base gives the full DN,
				// for example cn=A01,ou=X plus ,o=scsb,c=tw. That is the form userLoginLdap binds
				// with.
				directoryname = new StringBuilder(sr.getName()).append(",").append(basedn).toString();
			}
		} catch (NamingException e) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			PrintStream pstrm = new PrintStream(bytes, true);
			e.printStackTrace(pstrm);
			System.out.println(bytes.toString());
			log.info(bytes.toString());
		} finally{
			try {
				closeLdapConnection(ldapctx);
			} catch (NamingException e) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				PrintStream pstrm = new PrintStream(bytes, true);
				e.printStackTrace(pstrm);
				log.info(bytes.toString());
			}
		}
		return directoryname;
	}

	/**
	 * 用户登录验证
	 * @param dirname
	 * @param passwd
	 * @return Map<String, Object>
	 */
	public Map<String, Object> userLoginLdap(String dirname,String passwd){
		// An empty map is returned when the bind or the attribute read fails, so a caller sees the
		// same result for a wrong password as for an entry with no returned attributes.
		Map<String, Object> map = new HashMap<String, Object>();
		LdapContext ldapctx = null;
		try {
			ldapctx = initLdapConnection(dirname,passwd);
			String basedn = "o=scsb,c=tw";
			// Reads the user's own entry over the user's own connection, limited to the CN
			// attribute list.
			Attributes ldapAttrs = ldapctx.getAttributes(dirname,ldapCNArgs);
			for (NamingEnumeration<?> results = ldapAttrs.getAll(); results.hasMore();) {
				Attribute attribute = (Attribute) results.next();
				String attid = attribute.getID();
				// securityEquals can hold many values, so all of them are collected in order.
				if ("securityEquals".equals(attid)) {
					Vector<String> securityEquals = new Vector<String>();
					for (NamingEnumeration<?> secequals = attribute.getAll();secequals.hasMore();) {
						String attvalue = (String) secequals.next();
						securityEquals.add(attvalue);
					}
					map.put(attid, securityEquals);
				} else {
					// Attribute.get returns only the first value, and any further values of the
					// attribute are dropped.
					String attvalue = (String) attribute.get();
					map.put(attid, attvalue);
				}

			}
		} catch (NamingException e) {
			// Only the log records why the map is empty, because the exception does not reach the
			// caller.
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			PrintStream pstrm = new PrintStream(bytes, true);
			e.printStackTrace(pstrm);
			log.info(bytes.toString());
		} finally{
			try {
				closeLdapConnection(ldapctx);
			} catch (NamingException e) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				PrintStream pstrm = new PrintStream(bytes, true);
				e.printStackTrace(pstrm);
				log.info(bytes.toString());
		   }
		}
		return map;
	}
	
	/**
	 * 查询员工信息
	 * @param empno
	 * @return Map<String,Object>
	 */
	public Map<String, Object> queryUser(String empno) {
		Map<String, Object> map = new HashMap<String, Object>();
		LdapContext ldapctx = null;
		try {
			ldapctx = initLdapConnection();
			String basedn = "o=scsb,c=tw";// basedn
			String filter = new StringBuilder("(&(cn=").append(escapeLdapFilter(empno)).append(")(objectClass=svperson))").toString();// 过滤条件
			// Type 2 selects the person attribute list from ldapCNArgs.
			SearchControls controls = getSearchControls(SearchControls.SUBTREE_SCOPE, 2);// 查询指定级别里面的对象，返回指定的属性字段
			NamingEnumeration<?> results = ldapctx.search(basedn, filter,controls);// 开始查询
			// If several entries match, their attributes are merged into the one map, and later
			// entries overwrite earlier keys.
			while (results.hasMore()) {
				SearchResult sr = (SearchResult) results.next();
				Attributes ldapAttrs = sr.getAttributes();
				NamingEnumeration<?> attrResults = ldapAttrs.getAll();
				while (attrResults.hasMore()) {
					Attribute attribute = (Attribute) attrResults.next();
					String attid = attribute.getID();
					if ("securityEquals".equals(attid)) {
						Vector<String> securityEquals = new Vector<String>();
						for (NamingEnumeration<?> secequals = attribute.getAll();secequals.hasMore();) {
							String attvalue = (String) secequals.next();
							securityEquals.add(attvalue);
						}
						map.put(attid, securityEquals);
					} else {
						String attvalue = (String) attribute.get();
						map.put(attid, attvalue);
					}

				}
			}
		} catch (NamingException e) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			PrintStream pstrm = new PrintStream(bytes, true);
			e.printStackTrace(pstrm);
			log.info(bytes.toString());
		} finally {
			try {
				closeLdapConnection(ldapctx);
			} catch (NamingException e) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				PrintStream pstrm = new PrintStream(bytes, true);
				e.printStackTrace(pstrm);
				log.info(bytes.toString());
			}
		}
		return map;
	}
	
	/**
	 * 查询组织信息
	 * @param orgcode
	 * @return Map<String,Object>
	 */
	public Map<String, Object> queryOrg(String orgcode) {
		Map<String, Object> map = new HashMap<String, Object>();
		LdapContext ldapctx = null;
		try {
			ldapctx = initLdapConnection();
			String basedn = "o=scsb,c=tw";// basedn
			// For orgcode D10 the filter is (&(ou=D10)(objectClass=organizationalUnit)).
			String filter = new StringBuilder("(&(ou=").append(escapeLdapFilter(orgcode)).append(")(objectClass=organizationalUnit))").toString();// 过滤条件
			// Type 1 selects the organisation attribute list from ldapOUArgs.
			SearchControls controls = getSearchControls(SearchControls.SUBTREE_SCOPE, 1);// 查询指定级别里面的对象，返回指定的属性字段
			NamingEnumeration<?> results = ldapctx.search(basedn, filter,controls);// 开始查询
			while (results.hasMore()) {
				SearchResult sr = (SearchResult) results.next();
				Attributes attributes = sr.getAttributes();
				NamingEnumeration<?> attresults = attributes.getAll();

				while (attresults.hasMore()) {
					Attribute attribute = (Attribute) attresults.next();
					String attid = attribute.getID();
					// Every attribute here is stored as its first value, with no special case for
					// securityEquals.
					String attvalue = (String) attribute.get();
					map.put(attid, attvalue);

				}
			}
		} catch (NamingException e) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			PrintStream pstrm = new PrintStream(bytes, true);
			e.printStackTrace(pstrm);
			log.info(bytes.toString());
		} finally{
			try {
				closeLdapConnection(ldapctx);
			} catch (NamingException e) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				PrintStream pstrm = new PrintStream(bytes, true);
				e.printStackTrace(pstrm);
				log.info(bytes.toString());
		   }
		}
		return map;
	}
	
	/**
	 * 根据主管级别和部门代码查询所有主管信息
	 * @param orgcode
	 * @param level
	 * @return  List<Map<String, Object>> 
	 */
	public List<Map<String, Object>> queryApprovers(String orgcode,String level){
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>(); 
		LdapContext ldapctx = null;
		try {
			ldapctx = initLdapConnection();
			String basedn = "o=scsb,c=tw";// basedn
			// cn=* is a presence match, so the entries are selected by departmentNumber and
			// titleno, both escaped. For D10 and 3 the filter is
			// (&(cn=*)(objectClass=svperson)(departmentNumber=D10)(titleno=3)).
			String filter = new StringBuilder("(&(cn=*)(objectClass=svperson)(departmentNumber=")
												.append(escapeLdapFilter(orgcode))
												.append(")(titleno=")
												.append(escapeLdapFilter(level))
												.append("))").toString();// 过滤条件
			SearchControls controls = getSearchControls(SearchControls.SUBTREE_SCOPE, 2);// 查询指定级别里面的对象，返回指定的属性字段
			NamingEnumeration<?> results = ldapctx.search(basedn, filter,controls);// 开始查询
			while (results.hasMore()) {
				SearchResult sr = (SearchResult) results.next();
				Attributes ldapAttrs = sr.getAttributes();
				// A fresh map for each entry keeps each approver separate, unlike queryUser, which
				// merges them.
				Map<String, Object> map = new HashMap<String, Object>();
				NamingEnumeration<?> attrResults = ldapAttrs.getAll();
				while (attrResults.hasMore()) {
					Attribute attribute = (Attribute) attrResults.next();
					String attid = attribute.getID();
					if ("securityEquals".equals(attid)) {
						Vector<String> securityEquals = new Vector<String>();
						for (NamingEnumeration<?> secequals = attribute.getAll();secequals.hasMore();) {
							String attvalue = (String) secequals.next();
							securityEquals.add(attvalue);
						}
						map.put(attid, securityEquals);
					} else {
						String attvalue = (String) attribute.get();
						map.put(attid, attvalue);
					}
				}
				list.add(map);
			}
		} catch (NamingException e) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			PrintStream pstrm = new PrintStream(bytes, true);
			e.printStackTrace(pstrm);
			log.info(bytes.toString());
		} finally{
			try {
				closeLdapConnection(ldapctx);
			} catch (NamingException e) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				PrintStream pstrm = new PrintStream(bytes, true);
				e.printStackTrace(pstrm);
				log.info(bytes.toString());
			}
		}
		// The list is empty when nothing matches. If the search fails partway, it holds the
		// entries read before the failure.
		return list;
	}
}
