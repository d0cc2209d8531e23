package cz.brireno.smartclient.service;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Service;

/**
 * Log změn (bean "logService"), záznamy zapisuje přes log4j.
 *
 */
@Service("logService")
public class ScLogService implements LogService {
	private static final Logger logger = Logger.getLogger(ScLogService.class);

	public void log(String text, String uzivatel) {
		logger.info(text + " [" + uzivatel + "]");
	}
}
