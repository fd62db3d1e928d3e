/*
 * Registers the rsync deployment as a schedule task application. It provides an icon aspect, and
 * it reads its localized name and description from RsyncDeployResources. It is offered only where
 * the definition context has a project. Each call to createData or getExecutor returns a new
 * RsyncDeployData or RsyncDeployExecutor.
 */
package com.galbevo.ps.custom.rsyncdeploy;

import de.galbevo.firstspirit.scheduling.ScheduleTaskApplication;
import de.galbevo.firstspirit.scheduling.ScheduleTaskDefinitionContext;
import de.galbevo.firstspirit.scheduling.ScheduleTaskExecutor;
import de.galbevo.firstspirit.scheduling.aspects.ApplicationAspectMap;
import de.galbevo.firstspirit.scheduling.aspects.ApplicationAspectType;
import de.galbevo.firstspirit.scheduling.aspects.IconProviding;

import java.util.Locale;

import javax.swing.Icon;

public class RsyncDeployApplication implements ScheduleTaskApplication<RsyncDeployData> {

    /**
     * Filled once in the constructor. getAspect answers from this map, so the icon provider is the
     * only aspect registered here.
     */
    private ApplicationAspectMap _aspects = new ApplicationAspectMap();

    public RsyncDeployApplication() {
        _aspects.put(IconProviding.TYPE, new IconProviding() {
            @Override
            public Icon getIcon() {
                return RsyncDeployResources.getIcon(RsyncDeployResources.Symbol.APPLICATION);
            }
        });
    }

    @Override
    public <A> A getAspect(ApplicationAspectType<A> aspect) {
        return _aspects.get(aspect);
    }

    @Override
    public String getName(Locale locale) {
        return RsyncDeployResources.getString(locale, "name");
    }

    @Override
    public String getDescription(Locale locale) {
        return RsyncDeployResources.getString(locale, "description");
    }

    @Override
    public boolean isApplicable(ScheduleTaskDefinitionContext context) {
        // Tasks without a project context cannot offer this application.
        return context.hasProject();
    }

    @Override
    public RsyncDeployData createData() {
        return new RsyncDeployData();
    }

    @Override
    public ScheduleTaskExecutor<RsyncDeployData> getExecutor() {
        return new RsyncDeployExecutor();
    }

}
