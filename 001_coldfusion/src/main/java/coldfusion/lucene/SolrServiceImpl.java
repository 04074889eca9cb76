package coldfusion.lucene;

/**
 * The search service, one of the services that PasswordUtils lets observe the password seed. This
 * server runs no such service, so nothing makes one.
 */
public class SolrServiceImpl {
}
