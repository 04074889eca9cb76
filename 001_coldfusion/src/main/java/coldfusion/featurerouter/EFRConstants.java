package coldfusion.featurerouter;

/**
 * The ids of the features that the licence gates.
 */
public class EFRConstants {

    /**
     * Each id indexes FeatureRouter's name table, so a new id needs a name there too.
     */
    public static final Integer spreadsheet_support = Integer.valueOf(1);
    public static final Integer send_gateway_message = Integer.valueOf(2);
    public static final Integer scheduler_new_features = Integer.valueOf(3);
    public static final Integer websocket_cluster = Integer.valueOf(4);
}
