package galmerio;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class represents the parsed script.
 *
 */
public class Script {

    /** The grammar being used by this script */
    private int grammar;

    /** First "app" phase written in the cmd block */
    private int firstAppPhase;
    
    /** First "bsl" phase written in the cmd block */
    private int firstBslPhase;

    /** Holds all string items in the META block */
    private Map metaStrings;

    /** Holds all numeric items in the META block */
    private Map metaNumbers;

    /** This is the list of content identifiers of the script */
    private List contentIds;

    /** All phases of the script, by identifier */
    private Map  phases;

    /** This is the current phase */
    private Phase currentPhase;

    /** This is true if the current phase has not been used */
    private boolean currentSelected;

    /** The identifier of the first "bsl" phase */
    private String firstBslPhaseId;

    /** The identifier of the first "app" phase */
    private String firstAppPhaseId;


    /**
     * Constructor, typically called by other package code.
     */
    Script() {
        this.metaStrings = new HashMap();
        this.metaNumbers = new HashMap();
        this.contentIds = new ArrayList();
        this.firstAppPhaseId = this.firstBslPhaseId = new String();
        this.phases = new HashMap();
        this.currentSelected = true;
        this.currentPhase = new Phase();
    }

    public boolean hasGrammar() {
        return this.grammar != 0;
    }
    
    /**
     * Returns true if the current command has not been previously used.
     * 
     * @return boolean
     */
    public boolean isCurrentSelected() {
        return currentSelected;
    }

    public void reset() {
        this.grammar = 0;
        this.metaStrings.clear();
        this.metaNumbers.clear();
        this.contentIds.clear();
        this.currentPhase.reset();
        this.phases.clear();
        this.firstAppPhase = 0;
        this.firstBslPhase = 0;
        this.firstAppPhaseId = this.firstBslPhaseId = new String();
        this.currentSelected = true;
    }
    /**
     * Retrieves the current phase from this script.
     */
    public Phase getCurrentPhase() {
        return currentPhase;
    }

    /**
     * Advances to the next phase in the script and returns it. It does not
     * consider whether or not this has been fully consumed.
     */
    public Phase nextPhase() {
        this.currentPhase = (Phase) phases.get(currentPhase.getNextPhase());
        if (currentPhase == null) {
            currentPhase = new Phase();
        }
        return getCurrentPhase();
    }

    /**
     * Selects the first "app" phase in the script. It does not
     * consider whether or not this has been fully consumed.
     */
    public void selectFirstAppPhase() {
        currentPhase = (Phase) phases.get(firstAppPhaseId);
        if (currentPhase == null) {
            currentPhase = new Phase();
        }
        currentSelected = false;
    }
    

    /**
     * Selects the first "bsl" phase in the script. It does not
     * consider whether or not this has been fully consumed.
     */
    public void selectFirstBslPhase() {
        currentPhase = (Phase) phases.get(firstBslPhaseId);
        if (currentPhase == null) {
            currentPhase = new Phase();
        }
        currentSelected = false;
    }


    
    // ------------------------------------ NON-PUBLIC METHODS --------------------------------------------
    /**
     * Sets the identifier for the first app phase in the script
     * 
     * @param phaseId 
     *          The identifier
     */
    void setFirstAppPhaseId(String phaseId) {
        this.firstAppPhaseId = phaseId;
    }

    /**
     * Sets the identifier for the first bsl phase in the script
     * 
     * @param phaseId 
     *          The identifier
     */
    void setFirstBslPhaseId(String phaseId) {
        this.firstBslPhaseId = phaseId;
    }
    
    /**
     * Add this phase into the collection but leave the current phase alone.
     */
    void putPhase(String name, Phase phase) {
        phases.put(name, phase);
    }

    /**
     * Returns the phase with the given identifier, or null.
     */
    Phase getPhase(String name) {
        return (Phase) phases.get(name);
    }

    /**
     * Sets the current phase of the script.
     */
    void setCurrentPhase(Phase firstPhase) {
        this.currentPhase = firstPhase;
    }

    /**
     * Returns all phases of the script.
     */
    Collection allPhases() {
        return this.phases.values();
    }

    String getMetaString(String name) {
        return (String) metaStrings.get(name);
    }

    /**
     * Add this to the collection of MetaNumbers for this script
     */
    void putMetaNumber(String name, int value) {
        metaNumbers.put(name, value);
    }
    
    /**
     * Add this ID to the collection of Content IDs for this script
     */
    void addContentId(String contentId) {
        contentIds.add(contentId);
    }

    /**
     * Add a MetaString in the META block to the script object
     */
    void putMetaString(String name, String value) {
        metaStrings.put(name, value);
    }

    boolean hasMetaString(String name) {
        return metaStrings.containsKey(name);
    }

    boolean hasMetaNumber(String name) {
        return metaNumbers.containsKey(name);
    }
    
    boolean hasContentId(String id) {
        return contentIds.contains(id);
    }
    
    /**
     * Returns the number of content IDs that appear in the script.
     */
    int contentIdCount() {
        return contentIds.size();
    }

    public List getContentIds() {
        return contentIds;
    }

    void setGrammar(int grammar) {
        this.grammar = grammar;
    }

    public String getPackageVersion() {
        return getMetaString("pkgVer");
    }

    public String toString() {
        StringBuilder result;
        int j;

        result = new StringBuilder();
        result.append("========================================\n");
        result.append("Script grammar: ");
        result.append(grammar);
        result.append('\n');
        result.append("Meta Block String Items:\n");
        for (Map.Entry e : (Set<Map.Entry>) metaStrings.entrySet()) {
            result.append("  '");
            result.append((String) e.getKey());
            result.append("' is '");
            result.append((String) e.getValue());
            result.append("'\n");
        }
        result.append("Meta block Numeric Items:\n");
        for (Map.Entry e : (Set<Map.Entry>) metaNumbers.entrySet()) {
            result.append("  '");
            result.append((String) e.getKey());
            result.append("' is '");
            result.append(e.getValue());
            result.append("'\n");
        }
        result.append("Content identifiers: ");
        j = 0;
        for (Iterator i = contentIds.iterator(); i.hasNext();) {
            String s = (String) i.next();
            result.append(j > 0 ? ", '" : "'");
            result.append(s);
            result.append('\'');
            j++;
        }
        result.append("\n\nCurrent phase\n");
        result.append("-------------\n");
        result.append("First phase app: ");
        result.append(firstAppPhase);
        result.append(" \n");
        result.append("First phase bsl: ");
        result.append(firstBslPhase);
        result.append(" \n");
        result.append(currentPhase.toString());
        result.append("\n-------------\n");
        result.append("\nAll phases\n");
        result.append("----------");
        for (Iterator i = phases.values().iterator(); i.hasNext();) {
            Phase p = (Phase) i.next();
            result.append('\n');
            result.append(p.toString());
            result.append('\n');
        }
        result.append("========================================\n");
        return result.toString();
    }
}
