/*
 * Form plugin for a dialog that imports invest templates from an uploaded JSON file. Upload events
 * store the file url and type in the page cache, and removal clears them. The OK click reads those
 * two cache keys, loads the file from the temp file cache, imports it for the model, scenario and
 * template catalog, shows a summary, writes operation logs and closes the dialog. Business
 * exceptions keep their message; any other exception is logged and replaced by a generic import
 * failure.
 */
package kd.fi.bcm.formplugin.invest.sheet;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.orm.util.CollectionUtils;
import kd.fi.bcm.business.invest.helper.InvTmplImportExportHelper;
import kd.fi.bcm.business.invest.model.InvImportResult;
import kd.fi.bcm.business.invest.model.InvTmplImportInfo;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

import org.apache.commons.io.IOUtils;

public class InvTmplImportPlugin extends AbstractBaseFormPlugin implements UploadListener {

	private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(true, InvTmplImportPlugin.class);
	private static final String BTNOK = "btnok";
	private static final String ATTACHMENTPANELAP = "attachmentpanelap";
	/**
	 * Page cache keys written by afterUpload, read by click and checkFileType, and cleared by
	 * afterRemove.
	 */
	private static final String CACHEKEY_FILE_TYPE = "file_type";
	private static final String CACHEKEY_FILE_URL = "file_url";
	private static final String JSON_FILETYPE = "json";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners(BTNOK);
		AttachmentPanel attach = this.getControl(ATTACHMENTPANELAP);
		attach.addUploadListener(this);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		Long modelId = LongUtil.toLong(this.getFormCustomParam("KEY_MODEL_ID"));
		Long catalog = LongUtil.toLong(this.getFormCustomParam("templatecatalog"));
		Long sceneid = LongUtil.toLong(this.getFormCustomParam("KEY_SCENARIO_ID"));
		// A zero value for any of the three parameters disables OK, so an import never starts
		// without full context.
		if (modelId == 0L || catalog == 0L || sceneid == 0L) {
			// 参数不全时禁止导入
			this.getView().showErrorNotification(ResManager.loadKDString("导入参数有问题，请检查体系、情景和模板分类。",
					"InvTmplImportPlugin_2", "fi-bcm-formplugin", new Object[0]));
			this.getView().setEnable(false, BTNOK);
		} else {
			// Only the model id is cached; catalog and scenario are read again from the custom
			// parameters at click time.
			this.getPageCache().put("KEY_MODEL_ID", modelId.toString());
		}
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Button) evt.getSource()).getKey();
		if (BTNOK.equals(key)) {
			TempFileCacheDownloadable fileCache = (TempFileCacheDownloadable) CacheFactory.getCommonCacheFactory()
					.getTempFileCache();
			try {
				String fileUrl = this.getPageCache().get(CACHEKEY_FILE_URL);
				if (fileUrl == null) {
					throw new KDBizException(ResManager.loadKDString("请先上传导入数据。", "TemplateImportPlugin_0",
							"fi-bcm-formplugin", new Object[0]));
				}
				// The type is checked before the file is read. A missing type passes the check.
				checkFileType();
				// Splits the upload url's query into name/value pairs, e.g. "?configKey=k&id=9"
				// gives {configKey=k, id=9}. A url with no query or a pair without "=" throws a
				// runtime exception, which the generic catch turns into "导入失败。".
				String[] reqParams = new URL(fileUrl).getQuery().split("&");
				Map<String, String> map = new HashMap<>(reqParams.length);
				for (String param : reqParams) {
					String[] p = param.split("=");
					map.put(p[0], p[1]);
				}
				// The configKey and id taken from the url locate the uploaded content in the temp
				// file cache.
				TempFileCacheDownloadable.Content content = fileCache.get(map.get("configKey"), map.get("id"));
				InputStream inputStream = content.getInputStream();
				Long catalog = LongUtil.toLong(this.getFormCustomParam("templatecatalog"));
				Long sceneid = LongUtil.toLong(this.getFormCustomParam("KEY_SCENARIO_ID"));
				// 读取json文件
				String jsonString = getStringFromInputStream(inputStream);
				InvImportResult result = InvTmplImportExportHelper.importTmpls(this.getModelId(), sceneid, catalog,
						jsonString);
				String title = "";
				StringBuilder message = new StringBuilder();
				// The title depends on the result lists. With both successes and failures it is
				// the partial-success title, and the counts are added, e.g. 3 and 1 give "成功个数：3
				// 失败个数：1". With only failures or only successes it is the matching title. With
				// neither, the title stays empty.
				if (!CollectionUtils.isEmpty(result.getSuccessTmpls())
						&& !CollectionUtils.isEmpty(result.getFailTmpls())) {
					title = ResManager.loadKDString("部分模板导入成功。", "InvTmplImportPlugin_3", "fi-bcm-formplugin",
							new Object[0]);
					message.append(String.format(
							ResManager.loadKDString("成功个数：%1$s 失败个数：%2$s", "TemplateImportPlugin_9",
									"fi-bcm-formplugin", new Object[0]),
							result.getSuccessTmpls().size(), result.getFailTmpls().size()));
					message.append("\r\n");
					message.append("\r\n");
				} else if (!CollectionUtils.isEmpty(result.getFailTmpls())) {
					title = ResManager.loadKDString("模板导入失败。", "InvTmplImportPlugin_4", "fi-bcm-formplugin",
							new Object[0]);
				} else if (!CollectionUtils.isEmpty(result.getSuccessTmpls())) {
					// Uses its own resource key, separate from the failure title above.
					title = ResManager.loadKDString("全部模板导入成功。", "InvTmplImportPlugin_8", "fi-bcm-formplugin",
							new Object[0]);
				}
				if (!CollectionUtils.isEmpty(result.getNeedUpdateTmpls())) {
					message.append(String.format(
							ResManager.loadKDString("编码为[%s]的模板导入成功，但需要维护版本的生效日期，请点击版本化按钮进行维护。",
									"InvTmplImportPlugin_5", "fi-bcm-formplugin", new Object[0]),
							String.join(",", result.getNeedUpdateTmpls().stream()
									.map(InvTmplImportInfo::getNumber).collect(Collectors.toSet()))));
					message.append("\r\n");
				}
				if (!CollectionUtils.isEmpty(result.getFailTmpls())) {
					message.append(ResManager.loadKDString("导入失败的原因如下：", "InvTmplImportPlugin_7",
							"fi-bcm-formplugin", new Object[0]));
					message.append("\r\n");
					for (InvTmplImportInfo failTmpl : result.getFailTmpls()) {
						// One line per failed template as number-Vversion：reason, e.g.
						// "T01-V2：reason".
						message.append(
								String.format("%s-V%s：%s", failTmpl.getNumber(), failTmpl.getVersion(), failTmpl.getFailMsg()));
						message.append("\r\n");
					}
				}
				// 写多条导入记录
				writeImportLog(result);

				this.getView().showMessage(title, message.toString(), null);
				// The dialog is closed right after the summary message is shown.
				this.getView().close();
			} catch (KDBizException e) {
				// the user's own mistakes (no file uploaded, a file that is no template file) keep their message
				throw e;
			} catch (Exception e) {
				// Any other exception, such as a url parsing error or a failure inside the import
				// helper, is logged with its stack trace before the generic message is shown.
				log.error("invest template import error", e);
				throw new KDBizException(ResManager.loadKDString("导入失败。", "InvTmplImportPlugin_6", "fi-bcm-formplugin",
						new Object[0]));
			}
		}
	}

	/**
	 * 写日志，记录多条，分别记录数据导入以及导入失败
	 *
	 * @param result 导入结果
	 */
	private void writeImportLog(InvImportResult result) {
		// Writes up to two entries under bcm_invtmplimport. Each lists templates as number_name
		// separated by spaces, e.g. templates T1 "A" and T2 "B" give "T1_A T2_B" followed by the
		// import and success names.
		if (!CollectionUtils.isEmpty(result.getSuccessTmpls())) {
			String successLog = result.getSuccessTmpls()
					.stream()
					.map(e -> String.format("%s_%s", e.getNumber(), e.getName()))
					.collect(Collectors.joining(" "));
			OperationLogUtil.writeOperationLog(OpItemEnum.IMPORT.getName(),
					successLog + " " + OpItemEnum.IMPORT.getName() + ResultStatusEnum.SUCCESS.getName(),
					this.getModelId(), "bcm_invtmplimport");
		}
		if (!CollectionUtils.isEmpty(result.getFailTmpls())) {
			String failLog = result.getFailTmpls()
					.stream()
					.map(e -> String.format("%s_%s", e.getNumber(), e.getName()))
					.collect(Collectors.joining(" "));
			OperationLogUtil.writeOperationLog(OpItemEnum.IMPORT.getName(),
					failLog + " " + OpItemEnum.IMPORT.getName() + ResultStatusEnum.FAIL.getName(),
					this.getModelId(), "bcm_invtmplimport");
		}
	}

	private String getStringFromInputStream(InputStream inputStream) {
		StringWriter writer = new StringWriter();
		try {
			// Reads the whole stream as UTF-8. An IOException becomes a KDBizException, which
			// click rethrows with its own message.
			IOUtils.copy(inputStream, writer, StandardCharsets.UTF_8.name());
		} catch (IOException e) {
			log.error("invest template import io error", e);
			throw new KDBizException(ResManager.loadKDString("IO异常", "TemplateImportPlugin_1", "fi-bcm-formplugin",
					new Object[0]));
		}
		return writer.toString();
	}

	private void checkFileType() {
		String type = this.getPageCache().get(CACHEKEY_FILE_TYPE);
		// Only a known type other than json is rejected; a null type is let through.
		if (type != null && !JSON_FILETYPE.equals(type)) {
			// The failure is logged under bcm_templateimport before throwing, which is a different
			// entity from the one used by writeImportLog.
			writeLog(false);
			throw new KDBizException(ResManager.loadKDString("文件格式不正确或已损坏，请检查。",
					"TemplateImportPlugin_2", "fi-bcm-formplugin", new Object[0]));
		}
	}

	/**
	 * In the shown code this is only called with false, from checkFileType.
	 */
	private void writeLog(boolean isSuccess) {
		OperationLogUtil.writeOperationLog(OpItemEnum.IMPORT.getName(),
				String.format(
						ResManager.loadKDString("权益抵销模板导入%s", "InvTmplImportPlugin_1", "fi-bcm-formplugin",
								new Object[0]),
						isSuccess ? ResultStatusEnum.SUCCESS.getName() : ResultStatusEnum.FAIL.getName()),
				this.getModelId(), "bcm_templateimport");
	}

	@Override
	public void afterUpload(UploadEvent evt) {
		// Each upload overwrites both keys, so only the last url and type in the event are kept.
		for (Object url : evt.getUrls()) {
			this.getPageCache().put(CACHEKEY_FILE_URL, (String) ((Map<?, ?>) url).get("url"));
			this.getPageCache().put(CACHEKEY_FILE_TYPE, (String) ((Map<?, ?>) url).get("type"));
		}
	}

	@Override
	public void afterRemove(UploadEvent evt) {
		// Any removal clears both keys, so a later OK click fails with the upload-first message
		// until a file is uploaded again.
		this.getPageCache().remove(CACHEKEY_FILE_URL);
		this.getPageCache().remove(CACHEKEY_FILE_TYPE);
	}
}
