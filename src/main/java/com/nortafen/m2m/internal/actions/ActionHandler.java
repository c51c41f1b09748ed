/*
 * Turns server-sent JSON action objects into handler instances and runs them. Type maps each
 * "type" string to a subclass and looks up that subclass's JSONObject constructor once, while the
 * enum is initialized. createHandler picks the matching constant and builds an instance by
 * reflection, and createHandlers accepts either one object or an array. Callers attach an
 * ActionHandlerContext with withContext, and run or call then passes it to handle. isReady lets
 * subclasses ask for deferral.
 */
package com.nortafen.m2m.internal.actions;

import com.nortafen.m2m.internal.log.Log;

import java.lang.reflect.Constructor;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base for server-sent actions. It implements both Runnable and Callable so it can go to either
 * kind of executor. Call withContext before running, or handle receives null.
 */
public abstract class ActionHandler implements Runnable, Callable<Void> {

    /**
     * Constants are searched in declaration order and the first jsonName match wins; the names
     * shown are all distinct.
     */
    public static enum Type {
        AD_DEEPLINK("ad_deeplink", AdDeepLinkActionHandler.class),
        LOCAL_PUSH("local_push", LocalPushActionHandler.class),
        PUB_PUSH("pub_push", PublisherPushActionHandler.class),
        PUB_LINK("pub_link", PublisherLinkActionHandler.class),
        QUEUE_INTERSTIIAL("queue_interstitial", QueueInterstitialActionHandler.class),
        DISPLAY_INTERSTITIAL("display_interstitial", DisplayInterstitialActionHandler.class),
        CONFIG_SWITCH("config", ConfigActionHandler.class),
        SAT_CONFIG("sniff-and-tell",SATConfigActionHandler.class),
        DECISION("decide",DecisionActionHandler.class),
        DETECTION_NOTIFY("detection-notify", DetectionNotifyActionHandler.class),
        DECISION_INFO("info", DecisionInfoActionHandler.class);

        public final String jsonName;
        public final Class<? extends ActionHandler> handlerClass;
        public final Constructor<? extends ActionHandler> constructor;

        private Type(String jsonName, Class<? extends ActionHandler> handlerClass) {
            this.jsonName = jsonName;
            this.handlerClass = handlerClass;
            Log.verbose("inmarket.ActionHandler", "in ActionHandler$Type::Type(), creating " + jsonName);
            try {
                // Every handler class needs a public constructor that takes a JSONObject. If one
                // is missing, the RuntimeException thrown here fails the enum's initialization,
                // and Type cannot be used at all.
                this.constructor = this.handlerClass.getConstructor(new Class<?>[] { JSONObject.class });
                Log.verbose("inmarket.ActionHandler", "in ActionHandler$Type::Type(), created " + jsonName);
            } catch (NoSuchMethodException e) {
                Log.errorWithThrowable("inmarket.ActionHandler", "Unable to get the constructor for " + jsonName, e);
                throw new RuntimeException(e);
            }
        }

        /**
         * A missing or empty "type" returns null, and an unknown type is logged and also returns
         * null. Reflection failures, including exceptions thrown by a handler's constructor, are
         * wrapped in ActionHandlerFactoryException. For example, {"type":"decide"} yields a
         * DecisionActionHandler.
         */
        public static ActionHandler createHandler(JSONObject data) throws ActionHandlerFactoryException {
            try {
                String typeStr = data.optString("type");
                if (typeStr.length() == 0) {
                    return null;
                }
                for (ActionHandler.Type t : ActionHandler.Type.values()) {
                    if (typeStr.equals(t.jsonName)) {
                        return t.constructor.newInstance(new Object[] { data });
                    }
                }
                Log.warn("inmarket.ActionHandler", "ActionHandler of type \"" + typeStr + "\" is unrecognized");
            } catch (Exception e) {
                throw new ActionHandlerFactoryException(e);
            }
            return null;
        }

        /**
         * A single object gives a list of zero or one handlers. Any input that is not a JSONObject
         * or JSONArray throws.
         */
        public static List<ActionHandler> createHandlers(Object o) throws ActionHandlerFactoryException {
            if (o instanceof JSONArray) {
                return createHandlers((JSONArray) o);
            }
            if (o instanceof JSONObject) {
                List<ActionHandler> handlers = new LinkedList<ActionHandler>();
                ActionHandler handler = createHandler((JSONObject) o);
                if (handler != null) {
                    handlers.add(handler);
                }
                return handlers;
            }
            throw new ActionHandlerFactoryException("Unrecognized input class: "
                    + o.getClass().getCanonicalName() + ", expecting a JSONObject or a JSONArray");
        }

        /**
         * Entries that resolve to null are skipped, but an entry that is not a JSON object throws
         * and aborts the whole list.
         */
        public static List<ActionHandler> createHandlers(JSONArray data) throws ActionHandlerFactoryException {
            List<ActionHandler> handlers = new LinkedList<ActionHandler>();
            for (int i = 0, s = data.length(); i < s; i++) {
                try {
                    ActionHandler handler = createHandler(data.getJSONObject(i));
                    if (handler != null) {
                        handlers.add(handler);
                    }
                } catch (JSONException e) {
                    throw new ActionHandlerFactoryException(e);
                }
            }
            return handlers;
        }
    }

    /**
     * Protected so that subclasses read their fields straight from the raw action.
     */
    protected JSONObject data;

    private ActionHandlerContext context;

    public ActionHandler(JSONObject data) {
        this.data = data;
    }

    public JSONObject getData() {
        return this.data;
    }

    /**
     * The default is always ready; subclasses override it to ask for deferral.
     */
    public boolean isReady(ActionHandlerContext ctx) {
        return true;
    }

    protected abstract void handle(ActionHandlerContext ctx);

    /**
     * Returns this so that it can be chained before submitting to an executor.
     */
    public ActionHandler withContext(ActionHandlerContext context) {
        this.context = context;
        return this;
    }

    /**
     * Delegates to run and returns null so the handler can also be submitted as a Callable.
     */
    @Override
    public Void call() {
        run();
        return null;
    }

    @Override
    public void run() {
        handle(this.context);
    }

}
