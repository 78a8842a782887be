/*
 * Models one feed item and turns feed JSON into the matching event subclass. Event holds the
 * fields every feed item shares, and each subclass sets the type string in its constructor after
 * calling super. EventDeserializer reads the whole JSON object, looks up its "type" text in a
 * registry of subclasses and binds the object to that class. The registry must be filled through
 * registerEvent before deserialize runs. A type with no registered class gives null instead of an
 * event.
 */
package com.pridarix.up.datamodel.feed;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.pridarix.framework.orm.Builder;
import com.pridarix.up.datamodel.Comment;
import com.pridarix.up.datamodel.Emotion;
import com.pridarix.up.datamodel.Plan;
import com.pridarix.up.datamodel.Recovery;
import com.pridarix.up.datamodel.Score;
import com.pridarix.up.datamodel.UpArrayList;
import com.pridarix.up.datamodel.User;
import com.pridarix.up.utils.Common;
import com.pridarix.up.utils.JSONDef;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class Event implements JSONDef
{
    //--------------------------------------------------
    // Members
    public String type;
    public User user;
    public boolean is_private;
    public String image;
    public String title;
    public String subtitle;
    public long time_created;
    public long time_updated;
    /**
     * Starts as an empty string and plan starts as a new Plan, so neither is null until something
     * overwrites it.
     */
    public String message = new String();
    public UpArrayList<Emotion> emotions;
    public UpArrayList<Comment> comments;
    public int reaction;
    public Recovery recovery;
    public Plan plan = new Plan();
    public Score.InsightItem insight;
    public String tz;
    public int[] suggested_sub_types;
    public String xid;
    public boolean reached_goal;
    public int rank;
    
    public String app_name;
    public String app_logo;
    public String app_xid;
    public boolean app_generated;
    public String activity_xid;
    
    //--------------------------------------------------
    // Constructor
    public Event()
    {
        super();
    }

    //--------------------------------------------------
    // Appends a transparent background suffix to image urls without a file extension
    // for event type ids 4, 3 and 1
    public String imageTransparencyHack() {
        // A null image returns null, and a url that already ends in .png, .jpg or .jpeg is
        // returned unchanged.
        final String url = null != image ? image : null;
        if (null == url ||
                url.endsWith(".png") ||
                url.endsWith(".jpg") ||
                url.endsWith(".jpeg"))
        {
            return url;
        } else {
            // Only urls without one of those extensions reach this point, and the suffix depends
            // on the id that Common gives for the type string. For example, image "img/42" with a
            // type whose id is 3 returns "img/42/bg/transparent".
            final int type = Common.eventTypeToId(this.type);
            switch (type) {
                case 4:
                case 3:
                case 1:
                    return url + "/bg/transparent";
                    
                default:
                    return url;
            }
        }
    }

    /**
     * Returns a new Builder bound to Event.class on every call, so no builder state is shared
     * between callers.
     */
    public static Builder<Event> getBuilder() {
        return new Builder<Event>(Event.class);
    }

    //--------------------------------------------------
    // Inner Classes
    /**
     * Notes: Uses the "type" field to determine which Class to 
     *   create for this object. 
     */
    public static class EventDeserializer extends StdDeserializer<Event>
    {
        /**
         * Maps each "type" string to the class it is deserialized as. Registering a type a second
         * time replaces the earlier class.
         */
        private Map<String, Class<? extends Event>> registry; 

        public EventDeserializer() {
            super(Event.class);        
            this.registry = new HashMap<String, Class<? extends Event>>();
        }
        
        public void registerEvent(String type, Class<? extends Event> clazz) {
            this.registry.put(type, clazz);
        }

        @Override
        public Event deserialize(JsonParser jp,
                DeserializationContext ctx)
                throws IOException,
                JsonProcessingException
        {
            // Reads the whole object into a tree first, so "type" can be found wherever it appears
            // among the fields before a target class is chosen.
            final ObjectMapper mapper = (ObjectMapper)jp.getCodec();
            final JsonNode node = mapper.readTree(jp);
            
            // Find the type attribute to determine which event this is
            final JsonNode typeNode = node.get("type");
            // The type text is used as the registry key, so it must match a registerEvent key
            // exactly.
            final String type = typeNode.textValue();
            final Class<? extends Event> clazz = this.registry.get(type);
            if (clazz != null) {
                // Re-binds the already-read tree to the chosen subclass, so the subclass's own
                // fields are filled from the same JSON.
                return mapper.treeToValue(node, clazz);
            }
            // Report that we didn't find the JSON object to deserializer
            return null;
        }
    }
}
