/*
 * Supplies the feed request from PostOOBEFlowRegistry and the flow name "post OOBE" to the
 * BaseIntroFragment hooks.
 */
package com.ironsource.appmanager.ui.fragments.base;

import com.ironsource.apeapi.api.request.RequestConfig;
import com.ironsource.appmanager.postoobe.PostOOBEFlowRegistry;

public abstract class PostOobeFragment extends BaseIntroFragment
{
	@Override
	protected RequestConfig.Builder getRequest()
	{
		return PostOOBEFlowRegistry.getInstance().createFeedRequest();
	}

	@Override
	protected String getFlowName()
	{
		return "post OOBE";
	}
}
