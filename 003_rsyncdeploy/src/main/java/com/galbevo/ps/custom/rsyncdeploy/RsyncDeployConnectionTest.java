package com.galbevo.ps.custom.rsyncdeploy;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.script.Executable;
import de.galbevo.firstspirit.access.script.ExecutionException;

import java.io.Writer;
import java.util.Map;

public class RsyncDeployConnectionTest implements Executable {

    private static final Class<?> LOGGER = RsyncDeployConnectionTest.class;

    @Override
    public Object execute(Map<String, Object> map) throws ExecutionException {
        try {
            Logging.logInfo("testing 1 ssh connection...", LOGGER);
            Logging.logInfo("testing 2 rsync ...", LOGGER);
        } catch (Exception ex) {
            Logging.logError("testing interrupted: " + ex.getMessage(), LOGGER);
        }

        return null;
    }

    @Override
    public Object execute(Map<String, Object> map, Writer out, Writer err) throws ExecutionException {
        return this.execute(map);
    }

}
