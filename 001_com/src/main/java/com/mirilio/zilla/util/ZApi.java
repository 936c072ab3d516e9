package com.mirilio.zilla.util;

import com.mirilio.api.AmendRequest;
import com.mirilio.api.AmendResult;
import com.mirilio.api.MirilioService;
import com.mirilio.api.QueryResult;
import com.mirilio.api.SubscribeRequest;
import com.mirilio.api.object.ZObject;

/**
 * Client of the Mirilio billing API: one logged-in session, whose calls throw on failure.
 */
public class ZApi {
	/**
	 * The one session every call goes through; it is set only by the constructor.
	 */
	private MirilioService service;

	/**
	 * Logs in at once, so a wrong login fails here.
	 */
	public ZApi(String user, String password, String endpoint) throws Exception {
		service = MirilioService.login(endpoint, user, password);
	}

	/**
	 * @return Id of the created object
	 */
	public String zCreate(ZObject obj) throws Exception {
		return service.create(obj);
	}

	/**
	 * Sets the fields the object carries on the object of its Id.
	 * @return Id of the updated object
	 */
	public String zUpdate(ZObject obj) throws Exception {
		return service.update(obj);
	}

	/**
	 * type is the object type name, such as "ProductRatePlan"; failures are thrown, nothing is
	 * returned.
	 */
	public void zDelete(String type, String id) throws Exception {
		service.delete(type, id);
	}

	/**
	 * The query string is sent as given, so the caller builds and quotes it.
	 */
	public QueryResult zQuery(String zoql) throws Exception {
		return service.query(zoql);
	}

	/**
	 * @return Id of the new subscription
	 */
	public String zSubscribe(SubscribeRequest req) throws Exception {
		return service.subscribe(req);
	}

	/**
	 * A failed amendment is answered in its result, not thrown.
	 */
	public AmendResult[] zAmend(AmendRequest[] req) throws Exception {
		return service.amend(req);
	}
}
