/*
 * Guice module that links five REST interfaces to the concrete classes the injector builds
 * whenever one of them is injected. It holds no state and is read once, when the injector is
 * created.
 */
package com.calbelio.decorationmate.app.module;

import com.google.inject.AbstractModule;
import com.calbelio.decorationmate.app.restful.api.CheckinService;
import com.calbelio.decorationmate.app.restful.api.CodeService;
import com.calbelio.decorationmate.app.restful.api.CompanyApi;
import com.calbelio.decorationmate.app.restful.api.ProjectApi;
import com.calbelio.decorationmate.app.restful.api.UserService;
import com.calbelio.decorationmate.app.restful.service.impl.CodeServiceImpl;
import com.calbelio.decorationmate.app.restful.service.impl.OrgServiceImpl;
import com.calbelio.decorationmate.app.restful.service.impl.ProjectRestClient;
import com.calbelio.decorationmate.app.restful.service.impl.RoleServiceImpl;
import com.calbelio.decorationmate.app.restful.service.impl.UserServiceImpl;

public class RestfulModule extends AbstractModule {
	@Override
	protected void configure() {
		// No scope is given, so Guice builds a new implementation instance for each injection.
		// Attendance creates ProjectRestClient directly with new and does not go through the
		// ProjectApi binding.
		bind(UserService.class).to(UserServiceImpl.class);
		bind(CodeService.class).to(CodeServiceImpl.class);
		bind(ProjectApi.class).to(ProjectRestClient.class);
		bind(CompanyApi.class).to(OrgServiceImpl.class);
		bind(CheckinService.class).to(RoleServiceImpl.class);
	}
}
