package coldfusion.tagext.validation;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.jsp.tagext.TagAttributeInfo;
import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.TagInfo;

import coldfusion.runtime.ApplicationException;

/**
 * The CFML tag library: each tag's name, handler class and attributes.
 *
 * A tag's TagInfo carries its full name ("cfhttp"), the class of its handler, its body content
 * and its attributes. The language's own tags that the page evaluator runs itself (cfoutput,
 * cfparam, cfif...) name the handlers' base class GenericTag. Attributes are checked by name,
 * without regard to case: a tag with dynamic attributes takes any, the others only those listed,
 * and each required one must be there.
 */
public class CFMLTagLibrary {

    /**
     * Handler class of the tags that the page evaluator runs itself.
     */
    private static final String GENERIC = "coldfusion.tagext.GenericTag";
    private static final String EMPTY = TagInfo.BODY_CONTENT_EMPTY;
    private static final String JSP = TagInfo.BODY_CONTENT_JSP;

    /** The tags by lower-case name. */
    private static final Map<String, TagInfo> tags = new HashMap<String, TagInfo>();

    static {
        // The language's own tags, run by the page evaluator. "!" marks a required attribute,
        // "*" a tag that takes any attribute.
        tag("cfif", GENERIC, JSP, "");
        tag("cfelseif", GENERIC, EMPTY, "");
        tag("cfelse", GENERIC, EMPTY, "");
        tag("cfset", GENERIC, EMPTY, "*");
        tag("cfreturn", GENERIC, EMPTY, "");
        // An attribute list is names separated by whitespace. Here no attribute is required.
        tag("cfloop", GENERIC, JSP, "index item from to step condition list delimiters array collection"
            + " query startrow endrow group groupcasesensitive file characters charset times");
        tag("cfbreak", GENERIC, EMPTY, "");
        tag("cfcontinue", GENERIC, EMPTY, "");
        tag("cftry", GENERIC, JSP, "");
        tag("cfcatch", GENERIC, JSP, "type");
        tag("cffinally", GENERIC, JSP, "");
        tag("cfrethrow", GENERIC, EMPTY, "");
        tag("cfimport", GENERIC, EMPTY, "taglib prefix path");
        tag("cfargument", GENERIC, EMPTY, "*");
        tag("cffunction", GENERIC, JSP, "*");
        tag("cfcomponent", GENERIC, JSP, "*");
        tag("cfinterface", GENERIC, JSP, "*");
        tag("cfproperty", GENERIC, EMPTY, "*");
        tag("cfinvoke", GENERIC, JSP, "*");
        // "name! value omit" means name is required and value and omit are optional.
        tag("cfinvokeargument", GENERIC, EMPTY, "name! value omit");
        tag("cfswitch", GENERIC, JSP, "expression!");
        tag("cfcase", GENERIC, JSP, "value! delimiters");
        tag("cfdefaultcase", GENERIC, JSP, "");
        tag("cfprocessingdirective", GENERIC, JSP, "pageencoding suppresswhitespace");
        tag("cfscript", GENERIC, JSP, "");
        tag("cfoutput", GENERIC, JSP, "query group groupcasesensitive startrow maxrows encodefor");
        tag("cfparam", GENERIC, EMPTY, "name! type default min max pattern maxlength");
        tag("cfabort", GENERIC, EMPTY, "showerror");
        tag("cfexit", GENERIC, EMPTY, "method");
        tag("cfthrow", GENERIC, EMPTY, "type message detail errorcode extendedinfo object");
        tag("cflock", GENERIC, JSP, "name scope timeout type throwontimeout");
        tag("cfsavecontent", GENERIC, JSP, "variable! append");
        tag("cfsilent", GENERIC, JSP, "");
        tag("cfsetting", GENERIC, EMPTY, "enablecfoutputonly showdebugoutput requesttimeout");
        tag("cflocation", GENERIC, EMPTY, "url! addtoken statuscode");
        tag("cfheader", GENERIC, EMPTY, "name value statuscode statustext charset");
        tag("cfcontent", GENERIC, EMPTY, "type file deletefile reset variable");
        tag("cfflush", GENERIC, EMPTY, "interval");
        tag("cfdump", "coldfusion.tagext.lang.DumpTag", EMPTY, "var output format label metainfo top show hide keys expand abort showudfs");
        tag("cftrace", GENERIC, JSP, "abort category inline text type var");
        tag("cftimer", GENERIC, JSP, "label type");
        tag("cflogout", GENERIC, EMPTY, "");

        // The tags run by a handler class of this project.
        tag("cfinclude", "coldfusion.tagext.lang.IncludeTag", EMPTY, "template! runonce");
        // With "*" no attribute is declared, so none is unknown and none is required.
        tag("cfmodule", "coldfusion.tagext.lang.CustomTag", JSP, "*");
        tag("cfobject", "coldfusion.tagext.lang.ObjectTag", EMPTY, "*");
        tag("cfthread", "coldfusion.tagext.lang.ThreadTag", JSP, "*");
        tag("cfapplication", "coldfusion.tagext.lang.ApplicationTag", EMPTY,
            "name setclientcookies setdomaincookies clientmanagement clientstorage sessionmanagement"
            + " sessiontimeout applicationtimeout loginstorage scriptprotect securejson securejsonprefix"
            + " wsversion reuseinstance exchangeserverversion serversideformvalidation datasource"
            + " sessioncookie authcookie compileextforinclude strictnumbervalidation");
        tag("cflog", "coldfusion.tagext.lang.LogTag", EMPTY, "text! log file type application");
        tag("cfschedule", "coldfusion.tagext.lang.ScheduleTag", EMPTY,
            "action! task group mode url port interval crontime startdate starttime enddate endtime repeat publish"
            + " file path overwrite username password proxyserver proxyport proxyuser proxypassword requesttimeout"
            + " resolveurl result priority onmisfire onexception oncomplete eventhandler exclude cluster retrycount");
        tag("cfprint", "coldfusion.tagext.lang.PrintTag", EMPTY,
            "source! printer password paper pages copies orientation fidelity pagesubset autorotateandcenter");
        tag("cfspreadsheet", "coldfusion.tagext.lang.SpreadSheetTag", EMPTY, "action! src filename name sheet sheetname password overwrite");
        // cfregistry requires both action and branch.
        tag("cfregistry", "coldfusion.tagext.lang.RegistryTag", EMPTY, "action! branch! entry variable type name sort value");
        tag("cfhtmltopdf", "coldfusion.tagext.lang.HtmlToPdfTag", JSP, "*");
        tag("cffile", "coldfusion.tagext.io.FileTag", EMPTY, "action! file variable output addnewline charset mode source"
            + " destination filefield nameconflict accept result");
        // In cfzip the required attribute is file, not action.
        tag("cfzip", "coldfusion.tagext.io.ZipTag", JSP,
            "action file! name source destination filter recurse prefix entrypath showdirectory overwrite"
            + " variable charset storepath password encryptionalgorithm");
        tag("cfzipparam", "coldfusion.tagext.io.ZipParam", EMPTY,
            "source content entrypath filter prefix recurse charset password encryptionalgorithm");
        tag("cfhttp", "coldfusion.tagext.net.HttpTag", JSP,
            "url! port method username password authtype domain workstation name columns charset path file"
            + " delimiter textqualifier resolveurl proxyserver proxyport proxyuser proxypassword useragent"
            + " throwonerror redirect firstrowasheaders timeout multipart multiparttype getasbinary result"
            + " clientcert clientcertpassword compression");
        tag("cfcookie", "coldfusion.tagext.net.CookieTag", EMPTY, "name! value expires secure path domain httponly");
        tag("cfhttpparam", "coldfusion.tagext.net.HttpParamTag", EMPTY, "type! name value file encoded mimetype");
        tag("cfftp", "coldfusion.tagext.net.FtpTag", EMPTY,
            "action allosize buffersize actionparam username password server fingerprint passphrase key"
            + " secure timeout port connection proxyserver proxybypass retrycount stoponerror passive name"
            + " asciiextensionlist transfermode failifexists directory localfile remotefile item existing new"
            + " debug result systemtype");
        tag("cflogin", "coldfusion.tagext.security.AuthenticateTag", JSP,
            "idletimeout applicationtoken cookiedomain usebasicauth allowconcurrent");
        // All three of cfloginuser's attributes are required.
        tag("cfloginuser", "coldfusion.tagext.security.LoginUserTag", EMPTY, "name! password! roles!");
        tag("cfoauth", "coldfusion.tagext.security.OauthTag", EMPTY, "*");
        tag("cfquery", "coldfusion.tagext.sql.QueryTag", JSP,
            "name datasource dbtype username password maxrows blockfactor timeout cachedafter cachedwithin"
            + " debug result returntype columnkey ormoptions");
        tag("cfqueryparam", "coldfusion.tagext.sql.QueryParamTag", EMPTY,
            "value cfsqltype maxlength scale null list separator");
        tag("cfstoredproc", "coldfusion.tagext.sql.StoredProcTag", JSP, "procedure! datasource result returncode");
        tag("cfprocparam", "coldfusion.tagext.sql.ProcParamTag", EMPTY, "type cfsqltype value variable null scale");
        tag("cfprocresult", "coldfusion.tagext.sql.ProcResultTag", EMPTY, "name! resultset");
        tag("cftransaction", "coldfusion.tagext.sql.TransactionTag", JSP, "action isolation savepoint nested datasource");
    }

    private static void tag(String name, String handler, String bodyContent, String attributes) {
        // Only the exact string "*" marks dynamic attributes. "* name" would be read as two
        // attribute names, one of them "*".
        boolean dynamic = attributes.equals("*");
        // An empty list gives zero attributes, so such a tag accepts none.
        StringTokenizer names = new StringTokenizer(dynamic ? "" : attributes);
        TagAttributeInfo[] infos = new TagAttributeInfo[names.countTokens()];
        for (int i = 0; i < infos.length; i++) {
            String attr = names.nextToken();
            // "!" is a suffix: "url!" declares url as required, and the stored name has no "!".
            boolean required = attr.endsWith("!");
            if (required) {
                attr = attr.substring(0, attr.length() - 1);
            }
            // Every attribute is typed Object and may be a runtime expression.
            infos[i] = new TagAttributeInfo(attr, required, "java.lang.Object", true);
        }
        // A new validator per tag, because each one is bound to the single TagInfo it checks.
        TagExtraInfo validator = new AttributeValidator();
        TagInfo info = new TagInfo(name, handler, bodyContent, null, null, validator, infos,
                                   null, null, null, null, dynamic);
        // The TagInfo takes the validator in its constructor, so the validator exists first and is
        // linked back afterwards. getTagInfo in isValid depends on this link.
        validator.setTagInfo(info);
        // A second call with the same name replaces the first.
        tags.put(name, info);
    }

    /** True if tagName ("cfoutput") is a tag of the library. */
    public static boolean isCFTag(String tagName) {
        // Any case matches, so "CFOUTPUT" is a tag.
        return tagName != null && tags.containsKey(tagName.toLowerCase());
    }

    /** The TagInfo of tagName ("cfhttp", any case), or null for a tag the library does not hold. */
    public static TagInfo getTagInfo(String tagName) {
        return tagName == null ? null : tags.get(tagName.toLowerCase());
    }

    /** Checks a tag's attributes (TagData) against its TagInfo; a wrong one is an exception. */
    static class AttributeValidator extends TagExtraInfo {
        /**
         * A wrong attribute is thrown as an exception that names the tag and the attribute. True
         * is returned only when every check passes.
         */
        public boolean isValid(TagData data) {
            TagInfo info = getTagInfo();
            TagAttributeInfo[] declared = info.getAttributes();
            // Tags with dynamic attributes skip the unknown check. They declare nothing, so the
            // required check finds nothing either.
            if (!info.hasDynamicAttributes()) {
                for (Enumeration e = data.getAttributes(); e.hasMoreElements();) {
                    String given = (String) e.nextElement();
                    // Matching ignores case, so "URL" is accepted for cfhttp's url.
                    if (find(declared, given) == null) {
                        throw new UnknownAttributeException(info.getTagName(), given);
                    }
                }
            }
            for (int i = 0; i < declared.length; i++) {
                // A required attribute counts as given whatever its value, even an empty one.
                if (declared[i].isRequired() && !isGiven(data, declared[i].getName())) {
                    throw new MissingAttributeException(info.getTagName(), declared[i].getName());
                }
            }
            return true;
        }

        private static TagAttributeInfo find(TagAttributeInfo[] declared, String name) {
            for (int i = 0; i < declared.length; i++) {
                if (declared[i].getName().equalsIgnoreCase(name)) {
                    return declared[i];
                }
            }
            return null;
        }

        private static boolean isGiven(TagData data, String name) {
            for (Enumeration e = data.getAttributes(); e.hasMoreElements();) {
                if (name.equalsIgnoreCase((String) e.nextElement())) {
                    return true;
                }
            }
            return false;
        }
    }

    /** An attribute the tag does not have. */
    public static class UnknownAttributeException extends ApplicationException {
        private static final long serialVersionUID = 1L;

        public String tagName;
        public String attribute;

        public UnknownAttributeException(String tagName, String attribute) {
            this.tagName = tagName;
            this.attribute = attribute;
            msg = "Attribute " + attribute + " is not allowed for tag " + tagName + ".";
        }
    }

    /** A required attribute that the tag lacks. */
    public static class MissingAttributeException extends ApplicationException {
        private static final long serialVersionUID = 1L;

        public String tagName;
        public String attribute;

        public MissingAttributeException(String tagName, String attribute) {
            this.tagName = tagName;
            this.attribute = attribute;
            msg = "Attribute " + attribute + " is required for tag " + tagName + ".";
        }
    }
}
