package solrafen.faspmanager;

/**
 * StreamXferParams specify configuration parameters that are relevant for fasp
 * streams.
 */
public class StreamXferParams extends SharedXferParams {
	private static final long serialVersionUID = 2669644462222166498L;
}
