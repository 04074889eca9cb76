package coldfusion.compiler;

import coldfusion.server.ServiceFactory;

import java.util.StringTokenizer;

public class UndottedCFMLLexer {
    private cfml40TokenManager wrappedLex;
    private Token dottedToken;
    private StringTokenizer dotTokenizer;
    
    public UndottedCFMLLexer(String expr){
        wrappedLex = new cfml40TokenManager(new StringCharStream(expr), cfml40Constants.CFEXPR);
        dottedToken = null;
        dotTokenizer = null;
    }
    
    /**
     * Splits a dotted Variable into its parts, so "a.b" yields "a", "." and "b". Each part is a
     * copy of the original token, and only "." pieces get kind DOT.
     */
    public Token getNextToken() {
        Token result = null;
        
        // produce any sub-tokens from the previous dotted variable
        if (dotTokenizer != null && dotTokenizer.countTokens() > 0){
            try {
                result = Token.copyToken(dottedToken);
                result.image = dotTokenizer.nextToken();
                if(result.image.equals(".")) {
                    result.kind = cfml40TokenManager.DOT;
                }
            }
            
            catch (Exception ex) {
                // If the copy fails, the error goes to the debugger and null is returned.
                ServiceFactory.getDebuggingService().getDebugger().unexpected(ex);
            }
        }
        
        // if no subtokens from a previous dotted variable then get the next token
        else {
            // get the next token from the scanner
            result = wrappedLex.getNextToken();
            
            // if this is a dotted variable, you need to chop it up
            if ((result.kind == cfml40TokenManager.Variable) && (result.image.indexOf('.') != 0)){
                dottedToken = result;
                
                // Tokenize
                dotTokenizer = new StringTokenizer(result.image, ".", true);
                result = getNextToken();  // just get the first token
            }
        }
        
        return result;
    }    
}
