package kd.fi.bcm.formplugin.pageinteraction;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;

/**
 * A main page: a form that shows sub pages in its containers. It keeps a page pool in its page
 * cache (page id to form id of each sub page it showed), so a message to a sub page's form id
 * finds the sub page.
 */
public interface MainPage extends PageInteraction {

	/** The page-cache key of the page pool. */
	String PAGE_POOL = "pageinteraction_pagepool";

	/**
	 * Sends the message: to this page when it is the receiver, else to the sub page of the
	 * receiver's form id the page pool names.
	 */
	default void sendMsg(IFormView curview, CommandParam com) {
		if (curview == null) {
			return;
		}
		String receiver = com.getReceiver();
		if (receiver == null || receiver.equals(curview.getFormShowParameter().getFormId())) {
			PageInteraction.deliver(curview, com);
			return;
		}
		for (Map.Entry<String, String> e : getPagePool(curview.getPageCache()).entrySet()) {
			if (receiver.equals(e.getValue())) {
				PageInteraction.deliver(curview.getView(e.getKey()), com);
			}
		}
	}

	/** The page id of the sub page of the form: the one in the page pool, else a new one put there. */
	default String getPageIdAndCache(IPageCache pageCache, String formId) {
		return getPageIdAndCache(pageCache, formId, false);
	}

	/** As {@link #getPageIdAndCache(IPageCache, String)}; with renew a new page id replaces the form's old one. */
	default String getPageIdAndCache(IPageCache pageCache, String formId, boolean renew) {
		Map<String, String> pool = getPagePool(pageCache);
		if (!renew) {
			for (Map.Entry<String, String> e : pool.entrySet()) {
				if (formId.equals(e.getValue())) {
					return e.getKey();
				}
			}
		}
		pool.values().removeIf(formId::equals);
		String pageId = UUID.randomUUID().toString().replace("-", "");
		pool.put(pageId, formId);
		pageCache.put(PAGE_POOL, JSON.toJSONString(pool));
		return pageId;
	}

	/** The page pool: page id to form id of each sub page. */
	default Map<String, String> getPagePool(IPageCache pageCache) {
		String json = pageCache.get(PAGE_POOL);
		if (json == null || json.isEmpty()) {
			return new HashMap<>();
		}
		return JSON.parseObject(json, new TypeReference<HashMap<String, String>>() {
		});
	}
}
