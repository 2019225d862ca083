package de.seldelia.wwt.datamodel.custom;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Lob;

/**
 * A custom script stored in the database, run by the application at its entry point.
 */
@Entity
public class CustomScript implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue
    private int id;

    /** The hook, the "method", at which the script runs. */
    private String entryPoint;

    private String name;

    private int scriptOrder;

    /** Such as groovy. */
    private String language;

    private boolean enabled;

    /** The source as stored, with no charset conversion. */
    @Lob
    private byte[] source;

    /** The unit the script is for; null for all units. */
    private Long unitId;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getEntryPoint() {
        return entryPoint;
    }

    public void setEntryPoint(String entryPoint) {
        this.entryPoint = entryPoint;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getScriptOrder() {
        return scriptOrder;
    }

    public void setScriptOrder(int scriptOrder) {
        this.scriptOrder = scriptOrder;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public byte[] getSource() {
        return source;
    }

    public void setSource(byte[] source) {
        this.source = source;
    }

    public Long getUnitId() {
        return unitId;
    }

    public void setUnitId(Long unitId) {
        this.unitId = unitId;
    }

    public String toString() {
        return "CustomScript[id=" + id + ", name=" + name + ", entryPoint=" + entryPoint + ", order=" + scriptOrder
                + ", language=" + language + ", enabled=" + enabled + ", unit=" + (unitId == null ? "all" : unitId) + "]";
    }
}
