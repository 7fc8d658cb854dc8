/*
 * Keeps static lists of evaluation server addresses, split into a China group and another group,
 * plus separate IP arrays for HTTP use. The static initializer fills both TCP lists, sets each
 * current entry to its named default host and creates the shared Random. RANDOM_IP picks a random
 * backup that differs from a given host. NEXT walks the non-China list, removing a random entry on
 * each call and making it current. All state is static and shared by every caller.
 */
package com.altemex.edu.oraleval.sdk.sep15.utils;

import java.util.ArrayList;
import java.util.Random;

public class OnlineHostAddressPool {
    private static final String MAJOR = "eval.service.example";
    private static final String SH = "203.0.113.2";
    private static final String SH_ONE = "203.0.113.3";
    private static final String BJ = "203.0.113.36";
    private static final String BJ_ONE = "203.0.113.43";
    private static final String GZ = "203.0.113.82";
    private static final String GZ_ONE = "203.0.113.86";
    private static final int PORT = 8085;

    private static final String CN_MAIN = "cn-eval.service.example";
    private static final String CN_SH = "203.0.113.5";
    private static final String CN_BJ = "203.0.113.41";
    private static final String CN_GZ = "203.0.113.90";
    private static final int CN_PORT = 18085;


    private static HostAndPort CUR;
    private static HostAndPort CN_CUR;
    private static ArrayList<HostAndPort> HOSTS = new ArrayList<HostAndPort>(6);
    private static ArrayList<HostAndPort> CN_HOSTS = new ArrayList<HostAndPort>(3);
    private static Random RND;

    // -------------------------------------http ip pick
    private static final String HTTP_BJ="203.0.113.39";
    private static final String HTTP_GZ="203.0.113.85";
    private static final String HTTP_SH="203.0.113.4";
    private static final String CN_HTTP_BJ="203.0.113.37";
    private static final String CN_HTTP_MAIN="203.0.113.37";
    private static final String CN_HTTP_GZ="203.0.113.91";
    private static final String CN_HTTP_SH="203.0.113.6";
    /**
     * Index order matters for the int overload of RANDOM_HTTP_IP: valid indexes are 0 to 3 here
     * and 0 to 2 in HTTP_IPS.
     */
    private static final String[] CN_HTTP_IPS = {CN_HTTP_SH, CN_HTTP_BJ, CN_HTTP_GZ, CN_HTTP_MAIN};
    private static final String[] HTTP_IPS = {HTTP_BJ, HTTP_GZ, HTTP_SH};

    public static final int PORT2 = 80;
    public static final int CN_HTTP_PORT = 80;
    static {
        ResetPool();
        ResetPoolCN();
        RND = new Random();
    }

    /**
     * Appends to HOSTS without clearing it. Calling it again before NEXT has emptied the list
     * leaves duplicate entries, which NEXT then picks more often; CUR returns to the named
     * default.
     */
    private static void ResetPool() {
        HOSTS.add(new HostAndPort(SH, PORT));
        HOSTS.add(new HostAndPort(SH_ONE, PORT));
        HOSTS.add(new HostAndPort(BJ, PORT));
        HOSTS.add(new HostAndPort(BJ_ONE, PORT));
        HOSTS.add(new HostAndPort(GZ, PORT));
        HOSTS.add(new HostAndPort(GZ_ONE, PORT));
        CUR = DEFAULT();
    }

    private static void ResetPoolCN() {
        CN_HOSTS.add(new HostAndPort(CN_SH, CN_PORT));
        CN_HOSTS.add(new HostAndPort(CN_BJ, CN_PORT));
        CN_HOSTS.add(new HostAndPort(CN_GZ, CN_PORT));
        CN_CUR = DEFAULTCN();
    }

    public static HostAndPort DEFAULT() {
        return new HostAndPort(MAJOR, PORT);
    }

    public static HostAndPort DEFAULTCN() {
        return new HostAndPort(CN_MAIN, CN_PORT);
    }

    public static String RANDOM_HTTP_IP(boolean isChina) {
        if (isChina) {
            return CN_HTTP_IPS[RND.nextInt(CN_HTTP_IPS.length)];
        }
        return HTTP_IPS[RND.nextInt(HTTP_IPS.length)];
    }
    /**
     * There is no range check: an index outside the chosen array throws
     * ArrayIndexOutOfBoundsException.
     */
    public static String RANDOM_HTTP_IP(int index,boolean isChina) {
        if (isChina) {
            return CN_HTTP_IPS[index];
        }
        return HTTP_IPS[index];
    }

    /**
     * For China this returns the TCP port CN_PORT (18085); otherwise it returns PORT2 (80).
     */
    public static int CURRENT_PORT(boolean isChina) {
        if (isChina) {
            return CN_PORT;
        }
        return PORT2;
    }

    // ------------------------------------tcp ip pick

    public static HostAndPort RANDOM_IP(String excludeHost, boolean isChina) {
        if (isChina) {
            while (true) {
                int index = RND.nextInt(CN_HOSTS.size());
                if (excludeHost != null) {
                    LogBuffer.ONE.d("BackupAddress", "try " + CN_HOSTS.get(index).host + " with " + excludeHost);
                    if (CN_HOSTS.get(index).host.trim().substring(0, 4).equals(excludeHost.trim().substring(0, 4))) {
                        continue;
                    }
                }
                return CN_HOSTS.get(index);

            }
        } else {
            while (true) {
                int index = RND.nextInt(HOSTS.size());
                if (excludeHost != null) {
                    LogBuffer.ONE.d("BackupAddress", "try " + HOSTS.get(index).host + " with " + excludeHost);
                    if (HOSTS.get(index).host.trim().substring(0, 4).equals(excludeHost.trim().substring(0, 4))) {
                        continue;
                    }
                }
                return HOSTS.get(index);
            }
        }
    }

    public static HostAndPort CURRENT(boolean isChina) {
        if(isChina){
            return CN_CUR;
        }
        return CUR;
    }

    /**
     * Refills only the non-China pool; CN_HOSTS and CN_CUR are untouched.
     */
    public static void RESET() {
        ResetPool();
    }

    /**
     * Picks a random remaining host, makes it CUR and removes it from HOSTS, so each entry is used
     * once. When the list is empty it returns false and leaves CUR at the last pick. For example,
     * with six entries, six calls succeed and the seventh fails until RESET.
     */
    public static boolean NEXT() {
        if (HOSTS.size() > 0) {
            int index = RND.nextInt(HOSTS.size());
            CUR = HOSTS.get(index);
            HOSTS.remove(index);
            return true;
        }
        return false;
    }

    public static class HostAndPort {
        public String host;
        public int port;

        public HostAndPort(String host, int port) {
            this.host = host;
            this.port = port;
        }

        public String toString() {
            return host + ":" + port;
        }
    }
}
