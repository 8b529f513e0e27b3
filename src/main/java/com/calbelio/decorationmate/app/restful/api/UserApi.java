package com.calbelio.decorationmate.app.restful.api;

/**
 * The account calls under the name the helpers use; the same calls as UserService.
 */
public interface UserApi extends UserService {
}
