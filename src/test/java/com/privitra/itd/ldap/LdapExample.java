/*
 * Calls the five ldapOperator methods in turn with the four command-line arguments and prints each
 * result; fewer than four arguments end in an exception.
 */
package com.privitra.itd.ldap;

/**
 * 示例：依次执行五项Ldap作业
 * 参数：员工编号 密码 部门代码 主管级别
 */
public class LdapExample {
	public static void main(String[] args) {
		String empno = args[0], password = args[1], orgcode = args[2], level = args[3];
		ldapOperator operator = new ldapOperator();
		// The login below binds with this DN rather than the employee number.
		String dn = operator.getUserDirectoryName(empno);
		System.out.println("getUserDirectoryName: " + dn);
		System.out.println("userLoginLdap: " + operator.userLoginLdap(dn, password));
		System.out.println("queryUser: " + operator.queryUser(empno));
		System.out.println("queryOrg: " + operator.queryOrg(orgcode));
		System.out.println("queryApprovers: " + operator.queryApprovers(orgcode, level));
	}
}
