package pastry;

/**
 * Pastry Configuration Parameters
 *
 * b = number of bits for each digit in ID
 * bits = total number of bits in ID
 * M = maximum size of neighbors
 * L = size of leaf table is 2^b x L/2 = 2^(b-1)L
 */
public class Configuration {
    public static final String default_HashAlgorithm = "SHA-1";
    public static final int default_b = 4;
    public static final int default_bits = 160;         // Should be SHA-1's output size
    public static final int default_M = 16;             // space needs are 2M
    public static final int default_L = 16;             // space needs are L
    public static final int default_port = 8465;
    
    public static String HashAlgorithm;
    public static int b;
    public static int bits;
    public static int M;
    public static int L;
    public static int port;
    public static Proximity proximityMetric;
    
    public static void loadDefaults() {
        HashAlgorithm = default_HashAlgorithm;
        b = default_b;
        bits = default_bits;
        M = default_M;
        L = default_L;
        port = default_port;
        proximityMetric = null;
    }
    
    public static int getMaxDigits() {
        return (int) Math.ceil((double) bits/b);
    }
}
