/*
 * Sends a support ticket as one flat map of form-style keys. Attachments become indexed name, data
 * and content_type entries. Custom fields from the global config come next, then the caller's own
 * custom fields. Entries are written in that order, so a caller field with the same key as a
 * config field overwrites it. The TicketApi is created lazily with the error handler given to the
 * constructor.
 */
package com.uservoice.uservoicesdk.service;

import android.content.Context;

import com.google.gson.JsonElement;
import com.uservoice.uservoicesdk.UserVoice;
import com.uservoice.uservoicesdk.api.ServiceGenerator;
import com.uservoice.uservoicesdk.api.TicketApi;
import com.uservoice.uservoicesdk.bean.LocalAttachment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.Callback;
import retrofit.ErrorHandler;

public class TicketService extends BaseService {
	private TicketApi ticketApi;

	public TicketService(Context context, ErrorHandler errorHandler) {
		super(context);
		// This must be set before the first createTicket, because getService captures the error
		// handler once when it builds ticketApi.
		this.setErrorHandler(errorHandler);
	}

	public void createTicket(String email, String name, String message,
			List<LocalAttachment> localAttachments,
			Map<String, String> customFields, Callback<JsonElement> callback) {
		Map<String, String> allCustomFields = new HashMap<String, String>();
		if (localAttachments != null) {
			// The index is the list position, so the second attachment produces keys such as
			// "ticket[attachments][1][name]".
			for (int i = 0; i < localAttachments.size(); i++) {
				LocalAttachment attachment = localAttachments.get(i);
				allCustomFields.put(String.format("ticket[attachments][%d][name]", i),
						attachment.getFileName());
				allCustomFields.put(String.format("ticket[attachments][%d][data]", i),
						attachment.getData());
				allCustomFields.put(String.format("ticket[attachments][%d][content_type]", i),
						attachment.getContentType());
			}
		}
		
		putCustomFeildToPost(allCustomFields);
		
		if (customFields != null) {
			// These are written after the config fields, so a caller field wins when keys clash.
			for (Map.Entry<String, String> entry: customFields.entrySet()) {
				allCustomFields.put(
						String.format("ticket[custom_field_values][%s]", entry.getKey()),
						entry.getValue());
			}
		}
		getService().createTicket(email, name, message, allCustomFields, callback);
	}
	
	private TicketApi getService() {
		if (ticketApi == null) {
			ticketApi = ServiceGenerator.createService(getContext(), false, TicketApi.class, getErrorHandler());
		}
		return ticketApi;
	}
	
	/**
	 * Reads the custom fields from UserVoice.getConfig() on each call, so changes to the config
	 * apply to the next ticket.
	 */
	private void putCustomFeildToPost(Map<String, String> allCustomFields){
		if (UserVoice.getConfig().getCustomFields() != null) {
			for (Map.Entry<String, String> entry: UserVoice.getConfig().getCustomFields().entrySet()) {
				allCustomFields.put(
						String.format("ticket[custom_field_values][%s]", entry.getKey()),
						entry.getValue());
			}
		}
	}	
}
