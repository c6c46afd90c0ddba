// Stands in for the host platform's licence group control list.
package kd.bos.license.bean;

import java.util.HashSet;
import java.util.Set;

public class LicenseGroupCtrl {

    /**
     * These sets start empty, and nothing here fills them.
     */
    private final Set<Long> curVersionGroups = new HashSet<>();
    private final Set<Long> latestVersionGroups = new HashSet<>();
    private final Set<String> modules = new HashSet<>();

    public Set<Long> getCurVersionGroups() {
        return curVersionGroups;
    }

    public Set<Long> getLatestVersionGroups() {
        return latestVersionGroups;
    }

    public Set<String> getModules() {
        return modules;
    }
}
