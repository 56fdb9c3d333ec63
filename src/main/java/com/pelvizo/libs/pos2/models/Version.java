package com.pelvizo.libs.pos2.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * The versionCode that the local schema was built for; SyncActivity rebuilds the other tables
 * when it differs. This table is not dropped by that rebuild.
 */
@Table(name = "Version")
public class Version extends Model {

    @Column(name = "version")
    private int version;

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }
}
