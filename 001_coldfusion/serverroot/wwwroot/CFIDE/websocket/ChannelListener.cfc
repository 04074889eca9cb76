<!--- The listener of a websocket channel whose cfclistener is blank, and the base of listeners: it
      lets every client subscribe and publish and passes each message on unchanged. --->
<cfcomponent>
    <cffunction name="allowSubscribe" returntype="boolean">
        <cfargument name="subscriberInfo" type="struct">
        <cfreturn true>
    </cffunction>
    <cffunction name="allowPublish" returntype="boolean">
        <cfargument name="publisherInfo" type="struct">
        <cfreturn true>
    </cffunction>
    <cffunction name="beforePublish">
        <cfargument name="message">
        <cfargument name="publisherInfo" type="struct">
        <cfreturn arguments.message>
    </cffunction>
    <cffunction name="canSendMessage" returntype="boolean">
        <cfargument name="message">
        <cfargument name="subscriberInfo" type="struct">
        <cfargument name="publisherInfo" type="struct">
        <cfreturn true>
    </cffunction>
    <cffunction name="beforeSendMessage">
        <cfargument name="message">
        <cfargument name="subscriberInfo" type="struct">
        <cfreturn arguments.message>
    </cffunction>
    <cffunction name="afterUnsubscribe">
        <cfargument name="subscriberInfo" type="struct">
    </cffunction>
</cfcomponent>
