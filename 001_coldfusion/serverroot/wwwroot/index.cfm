<cfset n="World"><cfoutput>Hello #n# #1+1#</cfoutput>
