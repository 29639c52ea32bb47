package kd.fi.bcm.business.invest.sheet;

/**
 * The generation of elimination entries from investment work papers. The shareholding services log
 * under its name.
 */
public class InvElimPaperGenerateService {

	private InvElimPaperGenerateService() {
	}
}
