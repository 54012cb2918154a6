/*
 * Runs one account, billing or lookup request as a small state machine that the caller advances by
 * calling runStep repeatedly and checks through getState. State 0 either does local work (menu
 * XML, SMS, packet submit, saved-credential check, offline tip) or builds a request URL from
 * GameMain and PacketHandler values and starts an HttpFetcher. State 1 polls that fetch, the SMS
 * sender or waitTask, and passes a response to handleResponse. State 2 clears shared flags, and
 * state 4 marks the task finished. Responses are parsed by request type: they update GameMain,
 * save records, fill UI forms from XML templates, or queue follow-up PassportTask instances on
 * TaskQueue.
 */
package main;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import app.engine.HttpFetcher;
import app.engine.PacketHandler;
import sign.Keys;
import ui.Form;
import ui.GameUi;
import ui.InputField;

/**
 * Each instance carries one requestType for its whole life. The only exception is type 24, which
 * switches itself to 10 after a response. The static flags requesting and offline, along with
 * several GameMain statics, are shared by every task.
 */
public final class PassportTask {
	/**
	 * Polled in state 1 only for request type 23. It must be assigned before the task reaches that
	 * state, and it is cleared in state 2.
	 */
	DownloadTask waitTask;

	/**
	 * Set when a fetch starts, for types 0, 10 and 24. Only types 0 and 10 compare against it for
	 * the 30-second timeout.
	 */
	private long startTime;

	/**
	 * state runs 0 → 1 → 2 → 4, or 0 → 2 when no fetch is needed, or 0 → 3 → 0 while offline. Any
	 * value other than 0 to 3 is a resting state that runStep ignores.
	 */
	public byte state = 0, requestType = 0;
	/**
	 * Created in state 0 and released and nulled once the fetch succeeds, fails or times out.
	 */
	HttpFetcher connection = null;
	/**
	 * Either built in state 0 or preset through setUrl or setRecordQuery. Request types with no
	 * case in the URL switch keep this preset value.
	 */
	String url = null;
	/**
	 * True from startFetch until state 2. It is never set when a type-4 task finds no bind form.
	 */
	public static boolean requesting = false;

	/** 通信状态 */
	public static boolean offline = false;
	/**
	 * bindStep 0 makes a type-7 response copy the user name into the bind form and then resets to
	 * -1. nextType -100 means no follow-up request.
	 */
	public byte bindStep = -1, nextType = -100;

	/**
	 * Builds a task in state 0. Nothing runs until runStep is called.
	 */
	public PassportTask(byte requestType) {
		this.requestType = requestType;
	}

	/**
	 * The task always runs request type 10. nextType is stored so a successful response queues a
	 * new task of that type, unless the user-id check in handleResponse stops it.
	 */
	public PassportTask(byte nextType, byte requestType) {
		this((byte) 10);
		this.nextType = nextType;
	}

	/**
	 * Advances at most one step per call, so it is meant to be called every frame or tick until
	 * getState returns 4.
	 */
	public final void runStep() {
		switch (state) {

		// Types 12, 14, 20 and 27 need no HTTP fetch, so they are checked before the offline test
		// and run even while offline.
		case 0:
			// Loads the billing menu layout for platform 1 or 3. Other platforms load nothing, and
			// the task goes straight to cleanup.
			if (requestType == 12) {
				switch (GameMain.billingPlatform) {
				case 1:
					PacketHandler.getGame().loadXml("/xml/dianMenu.xml");
					break;
				case 3:
					PacketHandler.getGame().loadXml("/xml/dianMenu_dx.xml");
					break;
				}
				state = 2;
			} else if (requestType == 14) {
				SmsSender.start(SmsSender.points, GameMain.smsText, SmsSender.shortCode);
				state = 1;
			} else if (requestType == 20) {
				// Sends the user id and key as one "id:key" string in a game packet. No response
				// is read here.
				PacketHandler.getGame().submitRequest(0x01000023, PacketHandler.getGame().userId + ":" + PacketHandler.getGame().userKey);
				state = 2;
			} else if (requestType == 27) {
				String[] data = GameUtil.loadStrings("user", 2);
				if (data != null) {
					GameMain.userName = data[0];
					GameMain.password = data[1];
					GameMain.fullUserName = GameMain.userName + GameMain.domainSuffix;
					PassportTask next = new PassportTask((byte) 1);
					TaskQueue.enqueue(next);
				} else {
					GameMain.userName = PacketHandler.getGame().getPhoneNumber();
					GameMain.password = GameMain.userName;
					GameMain.fullUserName = GameMain.userName + GameMain.domainSuffix;
					PassportTask next = new PassportTask((byte) 2);
					TaskQueue.enqueue(next);
				}
				state = 2;
			} else if (offline) {
				if (GameMain.screenWidth >= 240 && GameMain.screenHeight >= 300)
					PacketHandler.getGame().loadXml("/xml/nettip.xml");
				else
					PacketHandler.getGame().loadXml("/xml/nettip_full.xml");
				state = 3;
			} else {
				StringBuffer buffer = new StringBuffer();
				switch (requestType) {
				case 0:
					// followRedirects is a static flag, so the value set here for type 0, or for
					// type 10, also applies to every later fetch until changed.
					HttpFetcher.followRedirects = false;
					url = "http://wap-gateway.example/T/C/cjshol.do";
					break;
				// Registration always resets the domain suffix to the first entry of mailDomains
				// before building the full user name. Platform 7 uses its own register endpoint.
				case 2:// 注册
					GameMain.domainSuffix = GameMain.mailDomains[0];
					GameMain.fullUserName = GameMain.userName + GameMain.mailDomains[0];
					
					if(GameMain.billingPlatform==7) {
						buffer.append("http://passport.example:8080/passport/charge/lx/register");
					} else {
						buffer.append("http://passport.example:8080/passport/register");
					}
					buffer.append("?user=").append(GameMain.fullUserName);
					buffer.append("&password=").append(GameMain.password);
					buffer.append("&game=").append(GameMain.gameId);
					buffer.append("&subgame=").append(GameMain.subgame);
					buffer.append("&chanId=").append(GameMain.channelId);
					buffer.append("&userId=").append(PacketHandler.getGame().userId);
					buffer.append("&mobile=").append(GameMain.phoneNumber != null ? GameMain.phoneNumber : "");
					buffer.append("&detail=1");
					buffer.append("&userua=" + GameMain.phoneModel);
					buffer.append("&phoneType="+GameMain.phoneType);
					url = buffer.toString();
					break;
				case 1:// 登录
					url = "http://passport.example:8080/passport/login?user=" + GameMain.fullUserName + "&password=" + GameMain.password + "&game="
							+ GameMain.gameId + "&subgame=" + GameMain.subgame + "&chanId=" + GameMain.channelId + "&userId="
							+ PacketHandler.getGame().userId + "&key=" + PacketHandler.getGame().userKey + "&mobile="
							+ (GameMain.phoneNumber != null ? GameMain.phoneNumber : "") + "&detail=1&userua=" + GameMain.phoneModel + "&version="
							+ GameMain.versionMajor + GameMain.buildSuffix + "&phoneType="+GameMain.phoneType;
					break;
				// Types 3 and 11 share one URL. The point parameter is the plain point count on
				// platform 1 and the count prefixed with "dx" on platform 3, and it is left out on
				// any other platform.
				case 3:// 获取计费点
				case 11:
					buffer.append("http://passport.example:8080/passport/clientCharge");
					buffer.append("?user=").append(GameMain.fullUserName);
					buffer.append("&password=").append(GameMain.password);
					buffer.append("&userId=").append(PacketHandler.getGame().userId);
					buffer.append("&key=").append(PacketHandler.getGame().userKey);
					
					if (GameMain.billingPlatform == 1) {
						buffer.append("&point=").append(SmsSender.points);
					} else if (GameMain.billingPlatform == 3) {
						buffer.append("&point=").append("dx" + SmsSender.points);
					}
					buffer.append("&game=").append(GameMain.gameId);
					buffer.append("&subgame=").append(GameMain.subgame);
					buffer.append("&chanId=").append(GameMain.channelId);
					buffer.append("&balance=1&detail=1");
					url = buffer.toString();
					break;
				// A password change sends newPassword as the new value and the current password as
				// oldpassword. It also resets the domain suffix as registration does.
				case 5:
					GameMain.domainSuffix = GameMain.mailDomains[0];
					GameMain.fullUserName = GameMain.userName + GameMain.mailDomains[0];
					buffer.append("http://passport.example:8080/passport/password");
					buffer.append("?user=").append(GameMain.fullUserName);
					buffer.append("&password=").append(GameMain.newPassword);
					buffer.append("&oldpassword=").append(GameMain.password);
					buffer.append("&detail=1");
					url = buffer.toString();
					break;
				case 6:
					buffer.append("http://passport.example:8080/passport/clientQueryBalance");
					buffer.append("?user=").append(GameMain.fullUserName);
					buffer.append("&password=").append(GameMain.password);
					buffer.append("&userId=").append(PacketHandler.getGame().userId);
					buffer.append("&game=").append(GameMain.gameId);
					buffer.append("&subgame=").append(GameMain.subgame);
					buffer.append("&chanId=").append(GameMain.channelId);
					buffer.append("&detail=1");
					url = buffer.toString();
					break;
				case 10:// wap登录
					HttpFetcher.followRedirects = true;
					url = "http://gmp.i139.cn/bizcontrol/LoginOnlineGame?sender=202&cpId=YOUR_CP_ID&cpServiceId=YOUR_CP_SERVICE_ID&fid=1000";
					break;
				case 18:// 获取帐号
					buffer.append("http://passport.example:8080/passport/registerPrompt");
					buffer.append("?game=").append(GameMain.gameId);
					buffer.append("&userId=").append(PacketHandler.getGame().userId);
					buffer.append("&subgame=").append(GameMain.subgame);
					buffer.append("&chanId=").append(GameMain.channelId);
					buffer.append("&userua=").append(GameMain.phoneModel);
					buffer.append("&mobile=").append(GameMain.phoneNumber != null ? GameMain.phoneNumber : "");
					buffer.append("&detail=1");
					url = buffer.toString();
					break;
				case 13:// 查询可登陆服务器
					buffer.append("http://passport.example:8080/passport/listServer");
					buffer.append("?&game=").append(GameMain.gameId);
					buffer.append("&subgame=").append(GameMain.subgame);
					url = buffer.toString();
					break;
				case 15:
					url = "http://gmota.i139.cn/DownloadGame?CPID=YOUR_DOWNLOAD_CP_ID&PackageID=null&CPServiceID=YOUR_DOWNLOAD_SERVICE_ID&ChannelID=YOUR_CHANNEL_ID&Fee=0&sender=704&uaStr=NokiaN72";
					break;
				case 16:
					url = "http://gmota.i139.cn/InstallSuccessServlet?CPID=YOUR_DOWNLOAD_CP_ID&CPServiceID=YOUR_DOWNLOAD_SERVICE_ID&sender=704&ChannelID=YOUR_CHANNEL_ID&UaID=371&GameEntityID=YOUR_GAME_ENTITY_ID&Fee=0&PackageID=null";
					break;
				case 17:
					url = "http://203.0.113.3:9088/gameinterface/LoginClientGame?netElementId=YOUR_NET_ELEMENT_ID&cpId=YOUR_TELECOM_CP_ID&cpProductId=YOUR_TELECOM_PRODUCT_ID&channelId=YOUR_TELECOM_CHANNEL_ID";
					break;
				// url is first used as scratch space for the login-style parameters. That string
				// is appended after the invite code, and url is then replaced by the whole buffer.
				case 22:// 账户激活
					buffer.append("http://passport.example:8080/passport/activatePassport");
					buffer.append("?passport=").append(GameMain.fullUserName);
					buffer.append("&invite_code=").append(GameMain.inviteCode);
					url = "&user=" + GameMain.fullUserName + "&password=" + GameMain.password + "&game="
							+ GameMain.gameId + "&subgame=" + GameMain.subgame + "&chanId=" + GameMain.channelId + "&userId="
							+ PacketHandler.getGame().userId + "&key=" + PacketHandler.getGame().userKey + "&mobile="
							+ (GameMain.phoneNumber != null ? GameMain.phoneNumber : "") + "&detail=1&userua=" + GameMain.phoneModel;
					buffer.append(url);
					url = buffer.toString();
					break;
				case 24:
					url = "http://203.0.113.1:8080/passport/getYDLoginUrlService";
					break;
				case 25:// 退出登录
					buffer.append("http://passport.example:8080/passport/game/logout/redirectUrl");
					buffer.append("?game=").append(GameMain.gameId);
					buffer.append("&subgame=").append(GameMain.subgame);
					buffer.append("&chanId=").append(GameMain.channelId);
					url = buffer.toString();
					break;
				case 26:// 腾讯QQ平台登陆
					url = "http://203.0.113.2:8080/passport/qqlogin?game=" + GameMain.gameId + "&subgame=" + GameMain.subgame + "&chanId="
							+ GameMain.channelId + "&uid=" + GameMidlet.getUid() + "&sid=" + GameMidlet.getSid() + "&detail=1&phoneType="+GameMain.phoneType;
					break;
				// Of the login URLs, only this one passes the password through UrlEncoder.encode.
				case 28:// 用户名密码登陆
					url = "http://passport.example:8080/passport/login?&detail=1&user=" + GameMain.fullUserName + "&password=" + UrlEncoder.encode(GameMain.password)
							+ "&game=" + GameMain.gameId + "&subgame=" + GameMain.subgame + "&userId=" + PacketHandler.getGame().userId + "&key=" + PacketHandler.getGame().userKey+"&chanId=" + GameMain.channelId + "&phoneType="+GameMain.phoneType;
					break;
				case 30:// 腾讯QQ平台消费
				case 29:// 腾讯QQ平台消费
					url = "http://203.0.113.2:8080/passport/consume/tx/create?passport=" + GameMidlet.getUid() + "&game=" + GameMain.gameId
							+ "&subgame=" + GameMain.subgame + "&chanId=" + GameMain.channelId + "&roleId=" + PacketHandler.getHero().id + "&detail=1";
					break;
				// The trailing parameters come from midlet.encrypt applied to midlet.secret and
				// are appended after "&".
				case 31:// 支付宝
					url = "http://passport.example:8080/passport/charge/alipay/alipayrascall?" + "game=" + GameMain.gameId+"&subgame="+GameMain.subgame+"&user="+GameMain.userName+"@mail.example"+"&roleId="+PacketHandler.getHero().id
					+"&chanId="+GameMain.channelId+"&detail=1&"+PacketHandler.getGame().midlet.encrypt(PacketHandler.getGame().midlet.secret);
					break;
				
				}
				// Applied to every built or preset URL, including those left unchanged by the
				// switch, so a URL given through setUrl also has its spaces removed.
				url = GameUtil.removeSpaces(url);
				// Type 9 posts extraData using writeUTF, which writes a two-byte length and then
				// the modified UTF-8 bytes. For example, "ab" becomes four bytes: 0, 2, 'a', 'b'.
				if (requestType == 9) {
					ByteArrayOutputStream output = new ByteArrayOutputStream();
					DataOutputStream writer = new DataOutputStream(output);
					try {
						writer.writeUTF(extraData);
						connection = new HttpFetcher(url, output.toByteArray(), PacketHandler.getGame().fetchMode);
						output.close();
						writer.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				} else if (requestType == 16) {
					ByteArrayOutputStream output = new ByteArrayOutputStream();
					DataOutputStream writer = new DataOutputStream(output);
					try {
						writer.write("900 success".getBytes());
						connection = new HttpFetcher(url, output.toByteArray(), PacketHandler.getGame().fetchMode);
						output.close();
						writer.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				} else if (requestType == 24) {
					connection = new HttpFetcher(url, null, PacketHandler.getGame().fetchMode);
				} else if (requestType == 4) { // Security answer
					Form commands = PacketHandler.getGame().findItem("bind");
					if (commands != null) {
						String answer = ((InputField) commands.findByName("answer")).getValue();
						try {
							connection = new HttpFetcher(url, answer.getBytes("UTF-8"), PacketHandler.getGame().fetchMode);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					} else { // the bind form is gone: no answer to send
						state = 2;
						break;
					}
				} else {
					connection = new HttpFetcher(url, null, PacketHandler.getGame().fetchMode);
				}
				// startFetch runs after requesting is set, so any code that checks requesting sees
				// it true while the fetch is in flight.
				requesting = true;
				connection.startFetch();
				if (requestType == 0 || requestType == 10 || requestType == 24)// 记录请求开始时间，用于超时判断
					startTime = System.currentTimeMillis();
				state = 1;
				break;
			}
			break;

		// Waiting state. Which source is polled depends on the request type: the SMS sender,
		// waitTask, or the HTTP status.
		case 1:
			if (requestType == 14) {
				if (SmsSender.isDone()) {
					SmsSender.reset();
					// Message 154 is shown when no SMS went out and 155 otherwise.
					String text = SmsSender.sentCount == 0 ? GameUtil.texts[154] : GameUtil.texts[155];
					PacketHandler.getGame().showMessage(text);
					state = 2;
				}
			}
			else if (requestType == 23) {
				// waitTask is advanced once per call and the task finishes when its finished flag
				// is set. The game is marked not inactive on every tick while waiting.
				waitTask.advance();
				if (waitTask.finished)
					state = 2;
				PacketHandler.getGame().setInactive(false);
			} else {
				switch (connection.getStatus()) {
				// The response is copied out before release, and the connection is nulled so the
				// timeout check below skips it. handleResponse may queue follow-up tasks before
				// this task reaches cleanup.
				case 1:// 成功获得数据
					byte[] res = connection.getResponse();
					connection.release();
					connection = null;
					handleResponse(res);
					state = 2;
					break;
				case 2:// 获取数据失败
					connection.release();
					connection = null;
					// The generic failure text is shown only when no other tasks are queued. A
					// failing request followed by queued ones therefore stays silent.
					if (TaskQueue.pendingCount() == 0)
						PacketHandler.getGame().showMessage(GameUtil.getText(23));
					state = 2;
					break;
				// Status 0 means the fetch is still pending. For every type except 0, the game is
				// kept marked not inactive while it waits.
				case 0:
					if (requestType != 0){
						PacketHandler.getGame().setInactive(false);
					}
					break;
				}
			}
			// 请求类型0和10超过30秒视为超时
			if (!((requestType == 0) || (requestType == 10))
					|| (System.currentTimeMillis() - startTime < 30000)){
				
				break;
			}
			if (connection != null) 
				connection.release();
			connection = null;
			state = 2;
			// A type-10 login that times out switches the game to compact mode.
			if (requestType==10)
				GameMain.compactMode=true;
			
			break;

		// Cleanup always runs before the finished state. It re-enables the game (except for type
		// 0), clears requesting, and drops connection and waitTask references.
		case 2:
			connection = null;
			if (requestType != 0)
				PacketHandler.getGame().setInactive(true);
			requesting = false;
			state = 4;
			waitTask = null;
			break;
		// Waits until some other code clears offline, then restarts from state 0 so the request is
		// retried.
		case 3:
			if (!offline)
				state = 0;
			break;

		default:
			break;
		}
	}

	/**
	 * Reads the response according to requestType. Most binary replies start with a result byte: 0
	 * means success, and any other value is usually followed by a UTF message to show. Type 19 is
	 * shown as plain text, and an IOException from a short reply is only printed.
	 */
	private void handleResponse(byte[] data) {
		if (requestType == 19)
			PacketHandler.getGame().showMessage(new String(data));
		else {
			ByteArrayInputStream bis = new ByteArrayInputStream(data);
			DataInputStream input = new DataInputStream(bis);
			try {
				byte result;
				String message;
				switch (requestType) {
				case 0: {
					// Expects at least 15 characters after unscrambling. The 13 characters from
					// index 2 up to 15 must all be digits, or the phone number is cleared.
					String buffer = GameMain.unscramble(new String(data));
					if (buffer.length() >= 15) {
						// 取第2-15位作为手机号码
						String phoneNo = buffer.substring(2, 15);
						GameMain.phoneNumber = phoneNo;					
						for (int i = 0; i < phoneNo.length(); ++i) {
							if (!Character.isDigit(phoneNo.charAt(i))) {
								GameMain.phoneNumber = "";
								break;
							}
						}
					} else
						GameMain.phoneNumber = "";
					// A non-empty lineNumber always overrides the number found in the response.
					// The result is then saved together with lastDailyCheck.
					if (GameMain.lineNumber != null && !GameMain.lineNumber.equals(""))
						GameMain.phoneNumber = GameMain.lineNumber;
					GameUtil.saveStrings(new String[] { Long.toString(GameMain.lastDailyCheck), GameMain.phoneNumber }, GameMain.dataFileName);
					break;
				}
				// The raw reply is kept in responseText and parsed as user info. The follow-up of
				// type nextType is queued unless the user-id check below matches while nextType is
				// 12.
				case 10:
					responseText = new String(data);
					PacketHandler.getGame().parseUserInfo(new String(data));
					
					if(("b10451295".equals(PacketHandler.getGame().userId)||PacketHandler.getGame().userId.equals("null"))&&nextType==12){
						PacketHandler.getGame().showMessage("取得用户码失败，请使用wap进行连接!");
						break;
					}
					if (nextType != -100) {
						PassportTask next = new PassportTask(nextType);
						TaskQueue.enqueue(next);
					}
					break;
				case 24:
					// Because new String never returns null, a follow-up type-10 task is always
					// queued. This task's own requestType also becomes 10.
					redirectUrl = new String(data);
					responseText = new String(data);
					if (redirectUrl != null) {
						requestType = 10;
						PassportTask next = new PassportTask((byte) 10);
						TaskQueue.enqueue(next);
					}
					break;
				case 25:
					// An empty logout URL stops the timer and sets exitOnStop instead of opening a
					// page.
					String logoutUrl = new String(data);
					if (!"".equals(logoutUrl)) {
						PacketHandler.getGame().openUrl(logoutUrl, true);
					} else {
						PacketHandler.getGame().stopTimer();
						PacketHandler.getGame().exitOnStop=true;
					}
					break;
				case 13:
					result = input.readByte();
					if (result == 0) {
						// The server list is a comma-separated string read in groups of four, and
						// any trailing incomplete group is dropped. For example, 9 fields give 2
						// rows and the ninth field is ignored.
						String[] temp = GameUtil.split(input.readUTF(), ',');
						String regions[][] = new String[temp.length / 4][4];
						StringBuffer sBuffer = new StringBuffer();
						for (int i = 0; i < regions.length; ++i) {
							regions[i][0] = temp[i * 4];
							regions[i][1] = temp[i * 4 + 1];
							regions[i][2] = temp[i * 4 + 2];
							regions[i][3] = temp[i * 4 + 3];
							// Each row links with val set to fields 1, 2 and 3 joined by colons,
							// shows field 0 as the text, and uses field 3 as its name.
							String item = GameUi.replaceAll(
									"<tr><td></td><td w='80%'><a nm='$id' pic='0' type='menu' cmd='m:vsc' val='$c'>$t</a></td><td></td></tr>",
									"$c", regions[i][1] + ":" + regions[i][2] + ":" + regions[i][3]);
							item = GameUi.replaceAll(item, "$t", regions[i][0]);
							item = GameUi.replaceAll(item, "$id", regions[i][3]);
							sBuffer.append(item);
						}
						// Fill visitorSelectC.xml with the server list
						String visitorXml = GameUi.replaceAll(GameUtil.readText("/xml/visitorSelectC.xml"), "$list", sBuffer.toString());
						PacketHandler.getGame().loadStream(GameUi.utf8Stream(visitorXml));
						break;
					}
					// A non-zero result shows the generic failure text.
					connection = null;
					PacketHandler.getGame().showMessage(GameUtil.getText(23));
					break;
				case 18://获取正式帐号
					result = input.readByte();
					if (result == 0) {
						// On success the new name and password are saved to the "user" record, and
						// the account is saved under accountRecordName before the message and
						// address list are read.
						GameMain.userName = input.readUTF();
						GameMain.password = input.readUTF();
						GameUtil.saveStrings(new String[] { GameMain.userName, GameMain.password }, "user");
						GameUtil.saveStrings(new String[] { GameMain.account }, GameMain.accountRecordName);
						GameMain.lastMessage = input.readUTF();
						String[] temp = GameUtil.split(input.readUTF(), ',');
						StringBuffer rAddrBuffer = new StringBuffer();
						// Rebuilds the address by joining fields 1 onward, each followed by a
						// colon, and then field 0. For example, "A,h,p" becomes "h:p:A", and field
						// 0 alone fills $area.
						for (int i = 1, length = temp.length; i < length; i ++) {
							rAddrBuffer.append(temp[i]);
							rAddrBuffer.append(":");
						}
						rAddrBuffer.append(temp[0]);
						String quickXml = GameUi.replaceAll(GameUtil.readText("/xml/quick.xml"), "$act", GameMain.userName);
						quickXml = GameUi.replaceAll(quickXml, "$psd", GameMain.password);
						quickXml = GameUi.replaceAll(quickXml, "$area", temp[0]);
						quickXml = GameUi.replaceAll(quickXml, "$cmd", "n:" + rAddrBuffer.toString());
						PacketHandler.getGame().loadStream(GameUi.utf8Stream(quickXml));
					} else {
						message = input.readUTF();
						PacketHandler.getGame().showMessage(message);
					}
					PacketHandler.getGame().setInactive(true);
					break;
				case 1:
				case 22:
				case 26:
				case 28:
					result = input.readByte();
					if (result == 0) {
						GameUtil.saveStrings(new String[] { GameMain.userName, GameMain.password }, "user");
						GameUtil.saveStrings(new String[] { GameMain.account }, GameMain.accountRecordName);
						// The server sends a full user name, and it is read here, only when the
						// current domain suffix differs from the fixed suffix checked. The reads
						// must follow the server's field order.
						if (!GameMain.domainSuffix.equals("@mail.example")) {
							GameMain.fullUserName = input.readUTF();
						}
						GameMain.lastMessage = input.readUTF();
						String serversStr = input.readUTF();
						String temp[] = GameUtil.split(serversStr, ',');
						String regions[][] = new String[temp.length / 4][4];
						StringBuffer sBuffer = new StringBuffer();
						String item;
						for (int i = 0, length = regions.length; i < length; i++) {
							regions[i][0] = temp[i * 4];
							regions[i][1] = temp[i * 4 + 1];
							regions[i][2] = temp[i * 4 + 2];
							regions[i][3] = temp[i * 4 + 3];
							// A row whose second field is "word" is shown as plain text. Any other
							// row becomes a menu entry whose command is "n:" followed by fields 1,
							// 2, 3 and 0 joined by colons.
							if ("word".equals(regions[i][1])) {
								item = GameUi.replaceAll("<tr><td></td><td w='85%'><a>$t</a></td><td></td></tr>", "$t", regions[i][0]);
							} else {
								item = GameUi.replaceAll("<tr><td></td><td w='85%'><a pic='0' type='menu' cmd='$c'>$t</a></td><td></td></tr>", "$c", "n:" + regions[i][1] + ":"
										+ regions[i][2] + ":" + regions[i][3]+":"+regions[i][0]);
								item = GameUi.replaceAll(item, "$t", regions[i][0]);
							}
							sBuffer.append(item);
						}
						// Fill selectServer.xml with the server list
						String serverXml = GameUi.replaceAll(GameUtil.readText("/xml/selectServer.xml"), "$list", sBuffer.toString());
						PacketHandler.getGame().loadStream(GameUi.utf8Stream(serverXml));
					} else if(result==12){
						PacketHandler.getGame().loadXml("/xml/activate.xml");
					} else {
						message = input.readUTF();
						PacketHandler.getGame().showMessage(message);
					}
					PacketHandler.getGame().setInactive(true);
					break;
				case 2:
					result = input.readByte();
					// A successful registration fills the logon form, with the password shown
					// masked and kept as its value, and queues a login task.
					if (result == 0) {
						Form commands = PacketHandler.getGame().findScreen("logon");
						if (commands != null) {
							((InputField) commands.findByName("name")).setText(GameMain.userName);
							((InputField) commands.findByName("password")).setText((InputField.maskString(GameMain.password)));
							((InputField) commands.findByName("password")).setValue(GameMain.password);
						}
						PassportTask next = new PassportTask((byte) 1);
						TaskQueue.enqueue(next);
					} else {
						message = input.readUTF();
						PacketHandler.getGame().showMessage(message);
					}
					PacketHandler.getGame().setInactive(true);
					break;
				case 7:
					// The whole reply is loaded as a UI stream. The bind form exists only
					// afterwards, which is why the account fields are filled after this call.
					PacketHandler.getGame().loadStream(input);
					if (bindStep == 0) {
						Form commands = PacketHandler.getGame().findItem("bind");
						if (commands != null && GameMain.userName != null) {
							((InputField) commands.findByName("account")).setText(GameMain.userName);
							((InputField) commands.findForm("bi1f3i").findByName("account")).setText(GameMain.userName);
							((InputField) commands.findForm("bi1f4i").findByName("account")).setText(GameMain.userName);
						}
						bindStep = -1;
					}
					break;
				case 4:
				case 9:
				case 21:
					message = input.readUTF();
					PacketHandler.getGame().showMessage(message);
					break;
				// On success type 30 calls noopB and type 29 calls noopA. On failure the server
				// message is shown.
				case 30://消费确认
				case 29:
					result = input.readByte();
					if (result == 0) {
						message = input.readUTF();
						if(requestType==30)
							GameMidlet.noopB();
						else
							GameMidlet.noopA();
					} else {
						message = input.readUTF();
						PacketHandler.getGame().showMessage(message);
					}
					PacketHandler.getGame().setInactive(true);
					break;
				case 5:
					result = input.readByte();
					if (result == 0) {
						// A successful change adopts newPassword and closes the "mps" screen
						// before refilling the logon form.
						GameMain.password = GameMain.newPassword;
						PacketHandler.getGame().findScreen("mps").dismiss();
						PacketHandler.getGame().showMessage(GameUtil.getText(22));
						Form commands = PacketHandler.getGame().findScreen("logon");
						if (commands != null) {
							((InputField) commands.findByName("name")).setText(GameMain.userName);
							((InputField) commands.findByName("password")).setText((InputField.maskString(GameMain.password)));
							((InputField) commands.findByName("password")).setValue(GameMain.password);
						}
					} else {
						message = input.readUTF();
						PacketHandler.getGame().showMessage(message);
					}
					PacketHandler.getGame().setInactive(true);
					break;
				case 31:					
					result=input.readByte();					
					// All seven strings are read before the result is checked, so the server must
					// send every field even on failure. The session values and Keys fields are
					// overwritten either way.
					PacketHandler.getGame().midlet.sessionId=input.readUTF();
					PacketHandler.getGame().midlet.sessionKey=input.readUTF();
					Keys.first=input.readUTF();
					Keys.second=input.readUTF();
					Keys.third=input.readUTF();
					Keys.fourth=input.readUTF();
					message=input.readUTF();
					if (result==0){
						// RefreshTask is posted to the main looper, so it runs on Android's UI
						// thread rather than the thread calling runStep.
						Handler handler = new Handler(Looper.getMainLooper());
					    RefreshTask task = new RefreshTask(this);
					    handler.post(task);
					}					
					else{
						PacketHandler.getGame().showMessage(message);
					}
					break;
				case 6:
					result = input.readByte();
					if (result == 0) {
						// On platform 1 the balance goes into the "cxye" form when balanceView is
						// 0 and into "cxmx" otherwise. Platform 3 shows the balance in a message
						// instead.
						if (GameMain.billingPlatform == 1) {
							Form temp;
							if (PacketHandler.getGame().balanceView == 0)
								temp = PacketHandler.getGame().getTopScreen().findForm("cxye");
							else
								temp = PacketHandler.getGame().getTopScreen().findForm("cxmx");
							if (temp != null) {
								temp.findByName("dsye").setText(Integer.toString(input.readInt()));
								PacketHandler.getGame().getTopScreen().accept(temp);
							}
						} else if (GameMain.billingPlatform == 3) {
							PacketHandler.getGame().showMessage(GameUtil.texts[159] + Integer.toString(input.readInt()) + GameUtil.texts[160]);
						}
					} else {
						message = input.readUTF();
						PacketHandler.getGame().showMessage(message);
					}
					PacketHandler.getGame().setInactive(true);

					break;
				case 8: {
					result = input.readByte();
					if (result == 0) {
						int count = input.readInt();
						StringBuffer content = new StringBuffer();
						// Each record is followed by a backtick separator. When the count is zero,
						// fixed text 161 is shown in place of records.
						if (count != 0) {
							for (int i = 0; i < count; i++) {
								content.append(input.readUTF().toString()).append("`");
							}
						} else {
							content.append(GameUtil.texts[161]);
						}
						Form temp = PacketHandler.getGame().findScreen("point");
						if (temp != null) {
							Form temp2;
							// queryFlag, set by setRecordQuery or setRecordQueryConsume, picks
							// which history form receives the records.
							if (queryFlag)
								temp2 = temp.findForm("dsczlsjl");
							else
								temp2 = temp.findForm("dsxflsjl");
							temp2.findByName("content").setText(content.toString());
							// paging
							int page = input.readInt();
							int pageCount = input.readInt();
							// Paging wraps around. With 5 pages, page 1 gives previous 5 and next
							// 2, and page 5 gives previous 4 and next 1.
							int pagePrevious = page - 1 <= 0 ? pageCount : page - 1;
							int pageNext = page + 1 <= pageCount ? page + 1 : 1;

							temp2.findByName("pagebut").setText(Integer.toString(page) + "/" + Integer.toString(pageCount));
							temp2.findByName("temp").setText(Integer.toString(pagePrevious) + ":" + Integer.toString(pageNext));
							// The form is pushed only when neither history form is already on top,
							// so refreshing a page does not stack another copy.
							if (!(PacketHandler.getGame().getTopScreen().getName().equals("dsczlsjl") || PacketHandler.getGame().getTopScreen()
									.getName().equals("dsxflsjl")))
								PacketHandler.getGame().getTopScreen().accept(temp2);
						}
					} else {
						PacketHandler.getGame().showMessage(input.readUTF());
					}
					PacketHandler.getGame().setInactive(true);
					break;
				}
				case 3:
				case 11:
					result = input.readByte();
					if (result == 0) {
						// The balance is always read, but the message and form update happen only
						// on platform 1 when the "point" and "ret" forms exist. boughtPoints is
						// reset after it is shown.
						int balance = input.readInt();
						if (GameMain.billingPlatform == 1) {
							Form temp = PacketHandler.getGame().findScreen("point");
							if (temp != null) {
								Form temp2 = temp.findForm("ret");
								if (temp2 != null) {
									// 获取服务器返回信息
									message = input.readUTF();
									temp2.findByName("ccjg").setText(GameUtil.texts[156] + PacketHandler.getGame().boughtPoints + GameUtil.texts[157] + GameUtil.texts[158]
											+ balance);
									PacketHandler.getGame().boughtPoints = 0;
									PacketHandler.getGame().getTopScreen().getParent().accept(temp2);
								}
							}
						}
					} else {
						message = input.readUTF();
						PacketHandler.getGame().showMessage(message);
					}
					PacketHandler.getGame().setInactive(true);
					break;
				case 16:
					PacketHandler.getGame().setInactive(true);
					break;
				}// end switch
				input.close();
				bis.close();
			} catch (IOException ignored) {
				ignored.printStackTrace();
			}
		}
	}

	public final void setUrl(String val) {
		url = val;
		if (!url.startsWith("http"))
			url = "http://" + url;
	}

	/**
	 * Presets a record query with msgType A and marks the result for the "dsczlsjl" form. It is
	 * meant for a request type that has no case in the URL switch, so this URL survives state 0.
	 */
	public final void setRecordQuery(String searchType, String year, String month, String page) {
		StringBuffer buffer = new StringBuffer("http://passport.example:8080/passport/clientQueryRecord");
		buffer.append("?userId=").append(PacketHandler.getGame().userId);
		buffer.append("&game=").append(GameMain.gameId);
		buffer.append("&subgame=").append(GameMain.subgame);
		buffer.append("&chanId=").append(GameMain.channelId);
		buffer.append("&msgType=A");
		buffer.append("&sseq=1");
		buffer.append("&count=100");
		buffer.append("&detail=1");
		buffer.append("&searchType=").append(searchType);
		buffer.append("&year=").append(year);
		buffer.append("&month=").append(month);
		buffer.append("&page=").append(page);
		url = buffer.toString();
		queryFlag = true;
	}

	/**
	 * Same query with msgType C plus a consume type. It clears queryFlag, so results go to the
	 * "dsxflsjl" form.
	 */
	public final void setRecordQueryConsume(String searchType, String year, String month, String queryConsumeType, String page) {
		StringBuffer buffer = new StringBuffer("http://passport.example:8080/passport/clientQueryRecord");
		buffer.append("?userId=").append(PacketHandler.getGame().userId);
		buffer.append("&game=").append(GameMain.gameId);
		buffer.append("&subgame=").append(GameMain.subgame);
		buffer.append("&chanId=").append(GameMain.channelId);
		buffer.append("&msgType=C");
		buffer.append("&sseq=1");
		buffer.append("&count=100");
		buffer.append("&detail=1");
		buffer.append("&searchType=").append(searchType);
		buffer.append("&year=").append(year);
		buffer.append("&month=").append(month);
		buffer.append("&queryConsumeType=").append(queryConsumeType);
		buffer.append("&page=").append(page);
		url = buffer.toString();
		queryFlag = false;
	}

	boolean queryFlag = true;
	public static String defaultQuery = "?sender=704&cpId=YOUR_CP_ID&cpServiceId=YOUR_CP_SERVICE_ID&fid=1000";
	/**
	 * Holds the last type-24 reply and is shared by all tasks.
	 */
	public static String redirectUrl = null;
	/**
	 * Overwritten with the raw reply of type 10 and type 24 requests.
	 */
	public static String responseText = "abcdefg";
	/** 类型9请求发送的数据 */
	String extraData = "";

	/**
	 * Returns 4 once cleanup has run, which lets a caller tell that the task is finished.
	 */
	public final byte getState() {
		return state;
	}
}
