package kd.fi.bcm.formplugin.pageinteraction;

import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import kd.bos.form.IFormView;

/**
 * A sub page: a form shown in a container of a main page. Its messages go to its parent page
 * (when the parent is the receiver or no receiver is named), else to the parent's sub page of the
 * receiver's form id.
 */
public interface SubPage extends PageInteraction {

	default void sendMsg(IFormView curview, CommandParam com) {
		if (curview == null) {
			return;
		}
		IFormView parent = curview.getParentView();
		String receiver = com.getReceiver();
		if (parent == null) {
			return;
		}
		if (receiver == null || receiver.isEmpty() || receiver.equals(parent.getFormShowParameter().getFormId())) {
			PageInteraction.deliver(parent, com);
			return;
		}
		String json = parent.getPageCache().get(MainPage.PAGE_POOL);
		if (json == null) {
			return;
		}
		Map<String, String> pool = JSON.parseObject(json, new TypeReference<Map<String, String>>() {
		});
		for (Map.Entry<String, String> e : pool.entrySet()) {
			if (receiver.equals(e.getValue())) {
				PageInteraction.deliver(curview.getView(e.getKey()), com);
			}
		}
	}
}
