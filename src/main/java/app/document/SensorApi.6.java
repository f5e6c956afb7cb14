package app.document;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import app.retry.HttpResponseData;
import app.http.CharsetUtils;
import my.com.valletra.fobotire2.FoboApplication;
import my.com.valletra.fobotire2.models.InCar;
import my.com.valletra.fobotire2.models.Sensor;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static helpers that sync in-car units and their sensors with the hub. All state sits in static
 * fields, so the whole process shares it.
 */
public abstract class SensorApi {
	private static final String [] tirePositions = {"FR", "RR", "RL", "FL"};
	private static final String [] tireTypes = {"FT", "RT"};
	private static final String [] profileTypes = {"personal", "share"};

	private static PreferenceUpdateListener listener = null;
	private static boolean enabled = true;
	public static String lastError = "";
	public static String lastError2 = "";
	public static boolean repostInProgress = false;

	public static boolean inCarSynced = false;
	public static boolean loading = false;

	public interface ResultCallback {
		void onSuccess();
		void onError2(String out);
		void onUnauthorized();
		void onNoInternetConnection();
	}

	public interface DoneCallback {
		void onDone();
	}

	/**
	 * Fetches the "personal" and "share" lists, merges them with locally pending sensor data, and
	 * stores the result. Every path then ends in loadFromLocalMemory, so callbackDone runs after
	 * the reload. The one exception is the trust-anchor error below, where callbackDone is not
	 * reached.
	 */
	public static void getInCarList (final DoneCallback callbackDone) {
		Log.e("DocumentHelper", "getInCarList ");

		final String token = FoboApplication.instance.getStringPreference("APP_TOKEN", "");
		String url = FoboApplication.hubUrl + "/v1/tire/list?token=" + token;
		// The logged URL leaves out the query string, so the token does not reach the log.
		Log.e("DocumentHelper", "getInCarList: url = " + FoboApplication.hubUrl + "/v1/tire/list");
		// With no token the request is never sent, and only the locally stored data is loaded.
		if (token.isEmpty()) {
			Log.e("DocumentHelper", "getInCarList: empty token");
			loadFromLocalMemory(callbackDone);
			return;
		}

		try {
			JSONObject jsonData = new JSONObject();

			RequestHelper.prepareWithContext(FoboApplication.instance.getCurrentActivity());
			RequestHelper.sendGet(FoboApplication.instance.getApplicationContext(),
					url,
					jsonData,
					new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(final JSONObject response) {
							try {
								boolean success = response.getBoolean("success");

								if (success) {
									Log.e("DocumentHelper", "getInCarList: success");
									// This runs before any InCar or Sensor below is overwritten
									// with server values.
									collectAllPreviousData();

									Map<String, InCar> incars = new HashMap<>();
									Map<String, Sensor> sensors = new HashMap<>();
									Map<String, ArrayList<String>> sensori = new HashMap<>();
									InCar incar;
									Sensor sensor;
									String sensorBda;
									String strIncar = "";
									String strSensor;

									JSONObject result = response.getJSONObject("result");

									// Both "personal" and "share" must exist as arrays in result,
									// or getJSONArray throws and the whole parse falls to the
									// catch block. If that happens, entries already handled have
									// been pushed to InCar.putInCarList and PendingRecords. The
									// two list preferences are not rewritten.
									for (int j = 0; j < profileTypes.length; j++) {
										String profileType = profileTypes[j];
										// org.json get() throws when a key is absent. Any missing
										// field in an entry aborts the rest of the sync in the
										// same way.
										JSONArray profileList = result.getJSONArray(profileType);
										for (int i = 0; i < profileList.length(); i++) {
											JSONObject incarObject = profileList.getJSONObject(i);

											String airpair = ValueConverter.asNonNullString(incarObject.get("s_n"));
											String sIncarType = ValueConverter.asNonNullString(incarObject.get("incarType"));
											// FTLite entries are skipped entirely, so they never
											// reach incars, the stored list or
											// INCAR_LIST_LOCAL_MEMORY.
											if (sIncarType.equals("FTLite"))
												continue;
											incar = InCar.getInstance(airpair);
											incar.setProfileType(profileType.toLowerCase());
											incar.setAirpair(airpair);
											incar.setSecretKey(ValueConverter.asNonNullString(incarObject.get("secretKey")));
											incar.setKey(ValueConverter.asNonNullString(incarObject.get("secret")));
											incar.setId(ValueConverter.asNonNullString(incarObject.get("_id")));
											incar.setName(ValueConverter.asNonNullString(incarObject.get("name")));
											incar.setOwner(ValueConverter.asNonNullString(incarObject.get("owner")));
											incar.setLastSync(ValueConverter.asNonNullString(incarObject.get("last_sync")));
											incar.setLastScanned(ValueConverter.asLong(incarObject.get("lastScanned")));
											incar.setLastSeenTimestamp(ValueConverter.asLong(incarObject.get("lastSeenTimestamp")));
											incar.setCreatedTimestamp(ValueConverter.asLong(incarObject.get("createdTimestamp")));

											incar.setCurrentMileage(ValueConverter.asInt(incarObject.get("currentMileage")));
											incar.setFactoryMileage(ValueConverter.asInt(incarObject.get("factoryMileage")));
											incar.setTotalMileage(ValueConverter.asInt(incarObject.get("totalMileage")));

											incar.setFirmware(ValueConverter.asNonNullString(incarObject.get("firmware")));
											incar.setHardware(ValueConverter.asNonNullString(incarObject.get("hardware")));
											incar.setBda(ValueConverter.asString(incarObject.get("bda")));
											incar.setMode(ValueConverter.asInt(incarObject.get("mode")));
											incar.setSensitivity(ValueConverter.asInt(incarObject.get("sensitivity")));
											incar.setVersion(ValueConverter.asInt(incarObject.get("version")));
											incar.setIsPending(ValueConverter.asBoolean(incarObject.get("isPending"), false));

											incar.setShowTotal(ValueConverter.asBoolean(incarObject.get("showTotal"),false));
											incar.setIncarType(ValueConverter.asNonNullString(incarObject.get("incarType")));
											incar.setMileageAlert(ValueConverter.asInt((incarObject.get("mileageAlert"))));
											incar.setBattery(ValueConverter.asInt((incarObject.get("battery"))));
											incar.setShareeLink(ValueConverter.asNonNullString(incarObject.get("invitation_key")));
											// isNull is also true for a missing key, so an absent
											// or null getZeroAlert means true.
											if (incarObject.isNull("getZeroAlert"))
												incar.setGetZeroAlert(true);
											else
												incar.setGetZeroAlert(ValueConverter.asBoolean(incarObject.get("getZeroAlert"), true));

											// A null image clears both the stored URL and the
											// stored image. A non-null image only updates the URL,
											// and PROFILE_IMAGE is left as it was.
											if (incarObject.isNull("image")) {
												incar.setImage("");
												FoboApplication.instance.removePreference("PROFILE_IMAGE_URL" + airpair);
												FoboApplication.instance.removePreference("PROFILE_IMAGE" + airpair);
											}
											else {
												String image = ValueConverter.asNonNullString(incarObject.get("image"));
												incar.setImage(image);
												FoboApplication.instance.putStringPreference("PROFILE_IMAGE_URL" + airpair, image);
											}

											// These are reset first so that a missing details
											// object, or missing fields in it, leave empty values
											// rather than ones from an earlier sync.
											incar.setVehicleMake("");
											incar.setVehicleModel("");
											incar.setVehicleYear(0);
											if (!incarObject.isNull("details")) {
												JSONObject details = incarObject.getJSONObject("details");
												if (details.has("vehicleMake") && !details.isNull("vehicleMake"))
													incar.setVehicleMake(ValueConverter.asNonNullString(details.get("vehicleMake")));
												if (details.has("vehicleModel") && !details.isNull("vehicleModel"))
													incar.setVehicleModel(ValueConverter.asNonNullString(details.get("vehicleModel")));
												if (details.has("vehicleYear") && !details.isNull("vehicleYear"))
													incar.setVehicleYear(ValueConverter.asInt((details.get("vehicleYear"))));
											}

											ArrayList<String> sharees = new ArrayList<>();
											if (!incarObject.isNull("sharees")) {
												JSONArray sharee = incarObject.getJSONArray("sharees");
												for (int a = 0; a < sharee.length(); a++) {
													sharees.add(sharee.get(a).toString());
												}
											}
											incar.setSharees(sharees);
											// Entries from the "share" list are marked as sharee.
											// The profile type is stored lowercased.
											incar.setIsSharee(profileType.equals("share"));

											if (!incarObject.isNull("pressureSettings")) {
												JSONObject ps = incarObject.getJSONObject("pressureSettings");
												JSONObject tire;
												Map<String, Object> data = new HashMap<>();
												Map<String, Object> spareTires = new HashMap<>();
												Map<String, Object> tireData;
												int maxPressure, minPressure, recommendedPressure;

												@SuppressWarnings("unchecked")
												Iterator<String> keys = ps.keys();
												while (keys.hasNext()) {
													String tireKey = keys.next();
													tireData = new HashMap<>();
													// A null tire entry gets defaults of max 250, min
													// 180 and rec 200. The map holding these is then
													// replaced by the one computeLimits returns for this
													// incarType.
													if (!ps.isNull(tireKey)) {
														tire = ps.getJSONObject(tireKey);
														tireData.put("max", ValueConverter.asIntOrNegative((tire.get("max"))));
														tireData.put("maxL2", ValueConverter.asIntOrNegative((tire.get("maxL2"))));
														tireData.put("maxL3", ValueConverter.asIntOrNegative((tire.get("maxL3"))));
														tireData.put("min", ValueConverter.asIntOrNegative((tire.get("min"))));
														tireData.put("minL2", ValueConverter.asIntOrNegative((tire.get("minL2"))));
														tireData.put("minL3", ValueConverter.asIntOrNegative((tire.get("minL3"))));
														tireData.put("rec", ValueConverter.asIntOrNegative((tire.get("rec"))));
													} else {
														maxPressure = 250;
														minPressure = 180;
														recommendedPressure = 200;

														tireData.put("max", maxPressure);
														tireData.put("min", minPressure);
														tireData.put("rec", recommendedPressure);

														tireData = LengthLimits.computeLimits(maxPressure, minPressure, recommendedPressure, tireData, ValueConverter.asNonNullString(incarObject.get("incarType")));
													}
													// FT and RT go to the top level, every other key is a spare tire
													if (Arrays.asList(tireTypes).contains(tireKey))
														data.put(tireKey, tireData);
													else
														spareTires.put(tireKey, tireData);
												}
												// The spareTires key is only added when at least one
												// non-FT/RT key was present.
												if (spareTires.size() > 0) {
													data.put("spareTires", spareTires);
												}
												incar.setPressureSettings(data);
											}
											else {
												incar.setPressureSettings(new HashMap<String, Object>());
											}

											if (incarObject.isNull("offRoadSettings")) {
												incar.setOffRoadSettings(new HashMap<String, Object>());
											}
											else {
												JSONObject offRoadSettings = incarObject.getJSONObject("offRoadSettings");
												JSONObject tire;
												Map<String, Object> data = new HashMap<>();
												Map<String, Object> tireData;
												int maxPressure, minPressure, recommendedPressure;
												// Only FT and RT are read here, and other keys in
												// offRoadSettings are ignored. A missing or null FT
												// or RT gets the same 250/180/200 defaults as above.
												for (int k = 0; k < tireTypes.length; k++) {
													String tireKey = tireTypes[k];
													tireData = new HashMap<>();
													if (!offRoadSettings.isNull(tireKey)) {
														tire = offRoadSettings.getJSONObject(tireKey);
														tireData.put("max", ValueConverter.asIntOrNegative((tire.get("max"))));
														tireData.put("maxL2", ValueConverter.asIntOrNegative((tire.get("maxL2"))));
														tireData.put("maxL3", ValueConverter.asIntOrNegative((tire.get("maxL3"))));
														tireData.put("min", ValueConverter.asIntOrNegative((tire.get("min"))));
														tireData.put("minL2", ValueConverter.asIntOrNegative((tire.get("minL2"))));
														tireData.put("minL3", ValueConverter.asIntOrNegative((tire.get("minL3"))));
														tireData.put("rec", ValueConverter.asIntOrNegative((tire.get("rec"))));
													} else {
														maxPressure = 250;
														minPressure = 180;
														recommendedPressure = 200;

														tireData.put("max", maxPressure);
														tireData.put("min", minPressure);
														tireData.put("rec", recommendedPressure);

														tireData = LengthLimits.computeLimits(maxPressure, minPressure, recommendedPressure, tireData, ValueConverter.asNonNullString(incarObject.get("incarType")));
													}
													data.put(tireKey, tireData);
												}
												incar.setOffRoadSettings(data);
											}

											// This starts empty, so a null or empty sensor array
											// leaves the unit with no sensors.
											incar.setSensors(new HashMap<String, String>());
											if (!incarObject.isNull("sensor")) {
												if (incarObject.getJSONArray("sensor").length() > 0) {
													HashMap<String, String> sensors_map = new HashMap<>();
													JSONArray sensorList = incarObject.getJSONArray("sensor");

													for (int k = 0; k < sensorList.length(); k++) {
														JSONObject sensorObject = sensorList.getJSONObject(k);
														sensorBda = ValueConverter.asString(sensorObject.get("bda"));
														Sensor pendingSensor = PendingRecords.getSensorRepost(sensorBda);

														// keep the pending local values unless the server has newer ones
														boolean isSensorRefreshing = false;
														if (pendingSensor != null)
															isSensorRefreshing = ValueConverter.asLong(sensorObject.get("lastSeenTimestamp")) <= pendingSensor.getLastSeenTimestamp();

														sensor = Sensor.getInstance(sensorBda);
														sensor.setId(ValueConverter.asNonNullString(sensorObject.get("_id")));
														sensor.setKey(ValueConverter.asNonNullString(sensorObject.get("secret")));
														sensor.setVersion(ValueConverter.asInt(sensorObject.get("version")));
														sensor.setBda(sensorBda);
														sensor.setIncarId(airpair);
														sensor.setTireId(ValueConverter.asInt(sensorObject.get("tireId")));
														sensor.setTirePosition(ValueConverter.asInt((sensorObject.get("tirePosition"))));
														sensor.setCreatedTimestamp(ValueConverter.asLong(sensorObject.get("createdTimestamp")));

														if (isSensorRefreshing) {
															sensor.setLastSeenTimestamp(ValueConverter.asLong(pendingSensor.getLastSeenTimestamp()));

															int pressureOnSensor = ValueConverter.asInt(pendingSensor.getPressure());
															// Readings from 0 to 30 inclusive are stored as 0,
															// while negatives pass through. For example, 25
															// becomes 0, 31 stays 31 and -1 stays -1. The same
															// rule applies at every pressure assignment below.
															if (pressureOnSensor <= 30 && pressureOnSensor >= 0)
																pressureOnSensor = 0;
															sensor.setPressure(pressureOnSensor);

															sensor.setBattery(ValueConverter.asInt(pendingSensor.getBattery()));
															sensor.setTemperature(ValueConverter.asInt(pendingSensor.getTemperature()));
															sensor.setAlertType(ValueConverter.asInt(pendingSensor.getAlertType()));
														}
														else {
															int pressureOnServer = ValueConverter.asInt(sensorObject.get("lastPressure"));
															if (pressureOnServer <= 30 && pressureOnServer >= 0)
																pressureOnServer = 0;

															sensor.setLastSeenTimestamp(ValueConverter.asLong(sensorObject.get("lastSeenTimestamp")));
															sensor.setPressure(pressureOnServer);

															sensor.setBattery(ValueConverter.asInt(sensorObject.get("battery")));
															sensor.setTemperature(ValueConverter.asInt(sensorObject.get("lastTemperature")));
															sensor.setAlertType(ValueConverter.asInt(sensorObject.get("alertType")));
														}

														sensor.setStatus(ValueConverter.asInt(sensorObject.get("status")));
														sensor.setIsRotating(ValueConverter.asInt(sensorObject.get("isRotating")));
														sensor.setIsSpare(ValueConverter.asBoolean(sensorObject.get("isSpare"), false));
														sensor.setType(ValueConverter.asNonNullString(sensorObject.get("type")));
														sensor.setOwner(ValueConverter.asNonNullString(sensorObject.get("owner")));
														sensor.setLastSync(ValueConverter.asNonNullString(sensorObject.get("last_sync")));

														sensor.setSecretKey(ValueConverter.asNonNullString(sensorObject.get("secretKey")));
														if (!sensorObject.has("firmware"))
															sensor.setFirmware("");
														else
															sensor.setFirmware(ValueConverter.asNonNullString(sensorObject.get("firmware")));
														if (!sensorObject.has("hardware"))
															sensor.setHardware("");
														else
															sensor.setHardware(ValueConverter.asNonNullString(sensorObject.get("hardware")));
														// The map is keyed by position label. Two sensors
														// reporting the same position leave only the later
														// one.
														sensors_map.put(Sensor.getTirePositionLabel(sensor.getTirePosition()), sensorBda);

														Log.e("DocumentHelper", "onResponse: end sensor " + sensorBda);
														// sensors collects across all units, so a bda seen
														// twice keeps its last parsed Sensor.
														sensors.put(sensorBda, sensor);
														Sensor.putSensorList(sensorBda, sensor);
														PendingRecords.storeSensor(sensor);
													}
													incar.setSensors(sensors_map);
												}
											} // sensor check

											incar.setSpareTires(new ArrayList<String>());
											if (!incarObject.isNull("spareTires") && incarObject.getJSONArray("spareTires").length() > 0) {
												ArrayList<String> spare_tires = new ArrayList<>();
												JSONArray spareTires = incarObject.getJSONArray("spareTires");
												for (int k2 = 0; k2 < spareTires.length(); k2++) {
													JSONObject sensorObject = spareTires.getJSONObject(k2);
													sensorBda = ValueConverter.asNonNullString(sensorObject.get("bda"));
													Sensor pendingSensor = PendingRecords.getSensorRepost(sensorBda);

													boolean isSensorRefreshing = false;
													if (pendingSensor != null)
														isSensorRefreshing = ValueConverter.asLong(sensorObject.get("lastSeenTimestamp")) < pendingSensor.getLastSeenTimestamp();

													sensor = Sensor.getInstance(sensorBda);
													sensor.setId(ValueConverter.asNonNullString(sensorObject.get("_id")));
													sensor.setKey(ValueConverter.asNonNullString(sensorObject.get("secret")));
													sensor.setVersion(ValueConverter.asInt(sensorObject.get("version")));
													sensor.setBda(sensorBda);
													sensor.setIncarId(airpair);
													sensor.setName(ValueConverter.asNonNullString(sensorObject.get("name")));
													sensor.setTireId(ValueConverter.asInt(sensorObject.get("tireId")));
													sensor.setTirePosition(ValueConverter.asInt(((sensorObject.get("tirePosition")))));
													sensor.setCreatedTimestamp(ValueConverter.asLong(sensorObject.get("createdTimestamp")));

													if (!isSensorRefreshing) {
														int pressureOnServer = ValueConverter.asInt(sensorObject.get("lastPressure"));
														if (pressureOnServer <= 30 && pressureOnServer >= 0)
															pressureOnServer = 0;

														sensor.setLastSeenTimestamp(ValueConverter.asLong(sensorObject.get("lastSeenTimestamp")));
														sensor.setPressure(pressureOnServer);

														sensor.setBattery(ValueConverter.asInt(sensorObject.get("battery")));
														sensor.setTemperature(ValueConverter.asInt(sensorObject.get("lastTemperature")));
														sensor.setAlertType(ValueConverter.asInt(sensorObject.get("alertType")));
													}
													else {
														int pressureOnSensor = ValueConverter.asInt(pendingSensor.getPressure());
														if (pressureOnSensor <= 30 && pressureOnSensor >= 0)
															pressureOnSensor = 0;

														sensor.setLastSeenTimestamp(ValueConverter.asLong(pendingSensor.getLastSeenTimestamp()));
														sensor.setPressure(pressureOnSensor);

														sensor.setBattery(ValueConverter.asInt(pendingSensor.getBattery()));
														sensor.setTemperature(ValueConverter.asInt(pendingSensor.getTemperature()));
														sensor.setAlertType(ValueConverter.asInt(pendingSensor.getAlertType()));
													}

													sensor.setStatus(ValueConverter.asInt(sensorObject.get("status")));
													sensor.setIsRotating(ValueConverter.asInt(sensorObject.get("isRotating")));
													// getBoolean requires isSpare to be present and
													// boolean-like on spare entries. Otherwise the parse
													// aborts.
													sensor.setIsSpare(ValueConverter.asBoolean(sensorObject.getBoolean("isSpare"), false));
													sensor.setType(ValueConverter.asNonNullString(sensorObject.get("type")));
													sensor.setOwner(ValueConverter.asNonNullString(sensorObject.get("owner")));
													sensor.setLastSync(ValueConverter.asNonNullString(sensorObject.get("last_sync")));

													sensor.setSecretKey(ValueConverter.asNonNullString(sensorObject.get("secretKey")));
													if (sensorObject.has("firmware"))
														sensor.setFirmware(ValueConverter.asNonNullString(sensorObject.get("firmware")));
													else
														sensor.setFirmware("");
													if (sensorObject.has("hardware"))
														sensor.setHardware(ValueConverter.asNonNullString(sensorObject.get("hardware")));
													else
														sensor.setHardware("");
													spare_tires.add(sensorBda);

													sensors.put(sensorBda, sensor);
													Sensor.putSensorList(sensorBda, sensor);
													PendingRecords.storeSensor(sensor);
												}
												incar.setSpareTires(spare_tires);
											} // spare check

											incars.put(incar.getAirpair(), incar);
											InCar.putInCarList(incar.getAirpair(), incar);
											Log.e("DocumentHelper", "getInCarList: " + incar.getAirpair() + " end");
										}
									}

									// This builds a comma-terminated list such as "A,B,". Its
									// order follows HashMap iteration, not the server order.
									for (Map.Entry<String, InCar> entry : incars.entrySet()) {
										strIncar += entry.getValue().getAirpair() + ",";
										PendingRecords.storeInCar(entry.getValue());
									}
									FoboApplication.instance.putStringPreference("INCAR_LIST_LOCAL_MEMORY", strIncar);

									strSensor = "";
									// This covers both regular and spare sensors.
									// SENSOR_LIST_LOCAL_MEMORY gets the same comma-terminated
									// format.
									for (HashMap.Entry<String, Sensor> entry : sensors.entrySet()) {
										Sensor se = entry.getValue();

										int serverAlert = se.getAlertType();
										// When the locally computed alert differs from the
										// server's, the local alert is kept and pushed back to the
										// server.
										int localAlert = Sensor.checkAlertType(se);

										if (localAlert != serverAlert) {
											Log.e("DocumentHelper", "getInCarList: after success, sensor " + se.getBda() + " new sensorAlert " + localAlert + " vs " + serverAlert);
											se.setAlertType(localAlert);
											// The timestamp is bumped by one, for example from
											// 1000 to 1001. That makes a stored repost compare
											// newer than the server value (1000 <= 1001), so the
											// next sync keeps the local alert instead of
											// overwriting it.
											se.setLastSeenTimestamp(se.getLastSeenTimestamp() + 1L);
											// On an error or with no connection, the sensor is
											// queued with storeSensorRepost for a later retry. An
											// unauthorized result queues nothing.
											saveSensorDocument(se, false, new ResultCallback() {
												@Override
												public void onSuccess() {

												}

												@Override
												public void onError2(String out) {
													PendingRecords.storeSensorRepost(se);
												}

												@Override
												public void onUnauthorized() {
												}

												@Override
												public void onNoInternetConnection() {
													PendingRecords.storeSensorRepost(se);
												}
											});
										}

										strSensor += se.getBda() + ",";
										// The sensor is stored again here so that an alert changed
										// above is persisted. This happens even before the save
										// completes.
										PendingRecords.storeSensor(se);
									}
									FoboApplication.instance.putStringPreference("SENSOR_LIST_LOCAL_MEMORY", strSensor);

									Log.e("DocumentHelper", "getInCarList: end");

									// The preferences are written before this reload, so the
									// callback sees the fresh lists.
									loadFromLocalMemory(callbackDone);
								} else {
									Log.e("DocumentHelper", "getInCarList: failed");
									String message = response.getString("message");
									if (message != null && !message.isEmpty() && !message.equals("")) {
										Log.e("DocumentHelper", "getInCarList: message = " + message);
									}

									loadFromLocalMemory(callbackDone);
								}
							} catch (Exception e) {
								Log.e("DocumentHelper", "getInCarList: e " + e.getMessage());
								e.printStackTrace();

								loadFromLocalMemory(callbackDone);
							}
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(final VolleyError volleyError) {
							HttpResponseData response = volleyError.n;
							if (response != null) {
								int code = response.statusCode;
								String data = "";
								try {
									// The body is decoded with the charset from the response
									// headers, falling back to utf-8. A decode failure is only
									// logged and still leads to the reload.
									data = new String(response.data, CharsetUtils.parseCharset(response.headers, "utf-8"));

									Log.e("DocumentHelper", "getInCarList: onErrorResponse: ResponseCode = " + code + ", JSON = " + data);

								} catch (Exception e) {
									Log.e("DocumentHelper", "getInCarList: onErrorResponse: e " + e.getMessage());
									e.printStackTrace();
								}

								loadFromLocalMemory(callbackDone);
							}
							else {
								Log.e("DocumentHelper", "getInCarList: onErrorResponse: error " + volleyError.getMessage() + ", " + volleyError.getLocalizedMessage());
								if (volleyError.getMessage() != null) {
									// In this case the method returns without calling
									// loadFromLocalMemory, so callbackDone is not run.
									if (volleyError.getMessage().contains("Trust anchor for certification path not found.")) {
										return;
									}
								}

								loadFromLocalMemory(callbackDone);
							}
						}
					}, null);
		}
		catch (Exception e) {
			Log.e("DocumentHelper", "getInCarList: e " + e.getMessage());
			e.printStackTrace();

			loadFromLocalMemory(callbackDone);
		}
	}

	}
