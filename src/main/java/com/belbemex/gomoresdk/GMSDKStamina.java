package com.belbemex.gomoresdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

import rsa.Base64Utils;
import rsa.RSAUtils;

@SuppressWarnings("WeakerAccess")
public class GMSDKStamina {

    /**
     * Os tipos de gênero (Gender)
     */
    public enum Gender {

        /**
         * Masculino
         */
        GMMale,

        /**
         * Feminino
         */
        GMFemale
    }

    /**
     * Os tipos de exercício (Type)
     */
    public enum Type {

        /**
         * Corrida ao ar livre
         */
        GMRunning,

        /**
         * Corrida na esteira/indoor
         */
        GMRunningIndoor
    }

    static {
        System.loadLibrary("Main_jni");
    }

    private Set<String> deviceSet;
    private SharedPreferences sharedPreferences;
    int count;
    private int sportType;

    public String version() {
        return "Runner_Lite_2";
    }

    public GMSDKStamina(final String platform, final String clientId, final String userId, final String deviceId, final Context context, final GMSDKStaminaCallback staminaCallback) {
        //Storing device data to shared preferences
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        deviceSet = sharedPreferences.getStringSet(jniDeviceKey(), new HashSet<String>());
        count = -1;

        boolean isFind = false;
        for (String item: deviceSet) {
            String[] oneDeviceArray = item.split("_");
            if (oneDeviceArray.length == 3) {

                //Clean up if the format is not correct
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.remove(jniDeviceKey()).apply();
            } else {
                //Decode the value and check whether the platform and the device have already activated
                try {
                    byte[] decodedData = RSAUtils.decryptByPublicKey(Base64Utils.decode(item), jniPublicKey());
                    String decodeString = new String(decodedData);
                    oneDeviceArray = decodeString.split("_");
                    String tDeviceId = oneDeviceArray[0];
                    String tPlatform = oneDeviceArray[1];
                    count = Integer.parseInt(oneDeviceArray[2]);
                    if (tDeviceId.equals(deviceId) && tPlatform.equals(platform)) {
                        isFind = true;
                    }
                } catch (Exception e) {

                }
            }
        }

        if (!isFind) {
            //Create the encrypted value for the new device to shared preferences
            //The plain value is "deviceId_platform_count", encrypted with the private key (RSA)
            String tDevice = deviceId + "_" + platform + "_" + String.valueOf(count);
            try {
                byte[] data = tDevice.getBytes();
                byte[] encodedData = RSAUtils.encryptByPrivateKey(data, jniPrivateKey());
                tDevice = Base64Utils.encode(encodedData);
            }
            catch (Exception e) {

            }
            deviceSet.add(tDevice);
        }
        for (final String item: deviceSet) {
            //Decode the value and send it to server for checking secret
            try {
                byte[] decodedData = RSAUtils.decryptByPublicKey(Base64Utils.decode(item), jniPublicKey());
                String decodeString = new String(decodedData);
                String[] oneDeviceArray = decodeString.split("_");
                if (oneDeviceArray.length == 3) {
                    String tDeviceId = oneDeviceArray[0];
                    String tPlatform = oneDeviceArray[1];
                    count = Integer.parseInt(oneDeviceArray[2]);
                    if (tDeviceId.equals(deviceId) && tPlatform.equals(platform)) {
                        //Get platform url
                        String url = "";
                        if (platform.equals(jniPlatformKey(0))) {
                            url = jniCloudUrl(0);
                        } else if (platform.equals(jniPlatformKey(1))) {
                            url = jniCloudUrl(1);
                        } else if (platform.equals(jniPlatformKey(2))) {
                            url = jniCloudUrl(2);
                        } else if (platform.equals(jniPlatformKey(3))) {
                            url = jniCloudUrl(3);
                        } else if (platform.equals(jniPlatformKey(6))) {
                            url = jniCloudUrl(6);
                        }

                        String hiclingUrlString = "";
                        if (clientId.equals(jniClientId())) {
                            if (platform.equals(jniPlatformKey(2))) {
                                hiclingUrlString = jniCloudUrl(4);
                            } else if (platform.equals(jniPlatformKey(3))) {
                                hiclingUrlString = jniCloudUrl(5);
                            }
                        }

                        //Check secret and create new value to shared preferences if some status from server need to update value
                        GMSDKCloud cloud = new GMSDKCloud();
                        cloud.checkSecret(url, hiclingUrlString, clientId, userId, deviceId, jniPublicKey(), new GMSDKCloudCallback() {
                            @Override
                            public void success() {

                                //Create the encrypted value for the new device to shared preferences, reset count to 0
                                String tDevice = deviceId + "_" + platform + "_" + String.valueOf(0);
                                try {
                                    byte[] data = tDevice.getBytes();
                                    byte[] encodedData = RSAUtils.encryptByPrivateKey(data, jniPrivateKey());
                                    tDevice = Base64Utils.encode(encodedData);
                                } catch (Exception e) {
                                }
                                deviceSet.remove(item);
                                deviceSet.add(tDevice);
                                saveDevice();
                                jniCheckSuccess();
                                staminaCallback.success();
                            }

                            @Override
                            public void statusError(int statusCode) {
                                if (statusCode == 10006) {
                                    jniCheckFail();
                                    staminaCallback.statusError(20003);
                                }
                                else {
                                    //Error from cloud
                                    if (count == -1) {
                                        jniCheckFail();
                                        staminaCallback.statusError(20002);
                                    }
                                    else {

                                        //Create the encrypted value for the new device to shared preferences plus count
                                        count++;
                                        String tDevice = deviceId + "_" + platform + "_" + String.valueOf(count);
                                        deviceSet.remove(item);

                                        try {
                                            byte[] data = tDevice.getBytes();
                                            byte[] encodedData = RSAUtils.encryptByPrivateKey(data, jniPrivateKey());
                                            tDevice = Base64Utils.encode(encodedData);
                                        }
                                        catch (Exception e) {
                                        }
                                        deviceSet.add(tDevice);

                                        saveDevice();
                                        if (count >= 0 && count <= 10) {
                                            //Cloud check failed, still within the allowed count
                                            jniCheckSuccess();
                                            staminaCallback.success();
                                        }
                                        else if (count > 10) {
                                            //Cloud check failed more than the allowed count
                                            jniCheckFail();
                                            staminaCallback.statusError(20003);
                                        }
                                    }
                                }
                            }

                            @Override
                            public void fail() {
                                if (count == -1) {
                                    //Cloud function is fail at first time
                                    jniCheckFail();
                                    staminaCallback.statusError(20002);
                                }
                                else {
                                    //Create the encrypted value for the new device to shared preferences plus count
                                    count++;
                                    String tDevice = deviceId + "_" + platform + "_" + String.valueOf(count);
                                    try {
                                        byte[] data = tDevice.getBytes();
                                        byte[] encodedData = RSAUtils.encryptByPrivateKey(data, jniPrivateKey());
                                        tDevice = Base64Utils.encode(encodedData);
                                    } catch (Exception e) {
                                    }
                                    deviceSet.remove(item);
                                    deviceSet.add(tDevice);

                                    saveDevice();
                                    if (count >= 0 && count <= 10) {
                                        //Cloud check failed, still within the allowed count
                                        jniCheckSuccess();
                                        staminaCallback.success();
                                    }
                                    else if (count > 10) {
                                        //Cloud check failed more than the allowed count
                                        jniCheckFail();
                                        staminaCallback.statusError(20003);
                                    }
                                }
                            }
                        });
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    private void saveDevice() {
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putStringSet(jniDeviceKey(), deviceSet);
        edit.commit();
    }

    /**
     * Função para inicializar o usuário
     * @param age Idade (anos)
     * @param gender Sexo (masculino/feminino)
     * @param kg Peso (kg)
     * @param cm Altura (cm)
     * @param hrMax Frequência Cardíaca Máxima (batidas/min)
     * @param hrResting Frequência Cardíaca em Repouso (batidas/min)
     * @param type Tipo de exercício (outdoor/indoor)
     * @param anaerobicThreshold Limiar Anaeróbico (%)
     * @param checkSum A chamada de checksum deve ser realizada antecipadamente
     * @param staminaStart Valor inicial da stamina (valores menores que 10 são tratados como -1)
     * @param elapsedSeconds Se a corrida já está em andamento no momento, então eles podem definir o tempo inicial
     * @param enableRecovery Se ‘true’, o usuário é reinicializado com os valores do tempo decorrido
     * @return Possíveis valores:<br>
     * <code>
     * 0 = Sucesso
     * 30001 = Erro de idade
     * 30002 = Erro de peso
     * 30003 = Erro de altura
     * 30004 = Erro de frequência cardíaca em repouso
     * 30005 = Verificação de erro
     * </code>
     */
    public int initUser(final int age, final Gender gender, final int kg, final int cm, int hrMax, final int hrResting, final Type type, final int anaerobicThreshold, final String checkSum, final double staminaStart, final int elapsedSeconds, boolean enableRecovery) {
        String[] checkSumArray = new String[0];
        try {
            byte[] decodedData = RSAUtils.decryptByPublicKey(Base64Utils.decode(checkSum), jniPublicKey());
            String target = new String(decodedData);
            JSONObject jsonObject = new JSONObject(target);
            if (!jsonObject.isNull(jniJsonKey(1)) && !jsonObject.isNull(jniJsonKey(2)) && !jsonObject.isNull(jniJsonKey(3))) {
                String a = jsonObject.getString(jniJsonKey(1));
                String b = jsonObject.getString(jniJsonKey(2));
                String c = jsonObject.getString(jniJsonKey(3));
                checkSumArray = (a + ":" + b + ":" + c).split(":");
            }
        } catch (Exception e) {

        }

        if (age < 10 || age > 100) {
            return 30001;
        } else if (kg < 10 || kg > 300) {
            return 30002;
        } else if (cm < 100 || cm > 300) {
            return 30003;
        } else if (hrResting > 100) {
            return 30004;
        } else {
            if (checkSumArray.length != 3) {
                return 30005;
            }
            else {
                double a = Double.parseDouble(checkSumArray[0]);
                double b = Double.parseDouble(checkSumArray[1]);
                int c = Integer.parseInt(checkSumArray[2]);
                if (a <= 0) {
                    return 30005;
                }
                else if (b <= 0) {
                    return 30005;
                }
                else if (c <= 0) {
                    return 30005;
                }

                int g = 0;
                if (gender == Gender.GMMale) {
                    g = 1;
                }

                sportType = 31;
                if (type == Type.GMRunning) {
                    sportType = 31;
                } else if (type == Type.GMRunningIndoor) {
                    sportType = 32;
                }

                double startValue = staminaStart;
                if (staminaStart < 10) {
                    startValue = -1;
                }

                //Initialize and create main object with the checksum values
                jniInitUser(age, g, kg, cm, hrMax, sportType, hrResting, a, b, c, (double) anaerobicThreshold, startValue);

                if (enableRecovery) {
                    //Initialize and create main object with some original value from elapsed seconds
                    a = jniANow(elapsedSeconds);
                    b = jniBNow(elapsedSeconds);
                    double anaerobic = jniAnaerobicFromElapsedSeconds(elapsedSeconds);
                    //因 stamina, hr zone, anaerobic 無法用 aNow 還原。所以第二次要指定有用到的參數
                    jniInitUser(age, g, kg, cm, hrMax, sportType, hrResting, a, b, c, anaerobic, startValue);
                }

                return 0;
            }
        }
    }

    /**
     * Função para atualizar dados de frequência cardíaca
     * @param second  Tempo decorrido desde o início da corrida (segundo)
     * @param hr Valor da frequência cardíaca (batidas/min)
     */
    public void updateHr(final long second, final int hr) {
        jniUpdateHr(second, hr);
    }

    /**
     * Função para atualizar dados de rota
     * @param second  Tempo decorrido desde o início da corrida (segundo)
     * @param km Quilometragem da corrida (km)
     * @param kmh Velocidade da corrida (km/h)
     * @param longitude Valor de longitude
     * @param latitude Valor de latitude
     * @param altitude Valor da altitude
     */
    public void updateRoute(final long second, final double km, final double kmh, final double longitude, final double latitude, final double altitude) {
        jniUpdateRoute(second, km, kmh, sportType, longitude, latitude, altitude);
    }

    /**
     * Função para obter a zona de frequência cardíaca
     * @param hr Valor da frequência cardíaca (batidas/min)
     * @return 1=Aquecimento, 2=Queima de gordura, 3=Aeróbico, 4=Limiar anaeróbico, 5=Vermelho
     */
    public int hrZone(final int hr) {
        return jniHrZone(hr);
    }

    /**
     * Função para obter a stamina mais recente
     * @return Stamina (1-100%)
     */
    public double stamina() {
        return jniStamina();
    }

    /**
     * Função para obter a stamina no segundo dado
     * @param second Tempo decorrido desde o início da corrida (segundo)
     * @return Stamina do segundo dado (1-100%)
     */
    public double stamina(final long second) {
        return jniStaminaFromElapsedSeconds(second);
    }

    /**
     * Função para obter o valor de caloria mais recente
     * @return Caloria (kcal)
     */
    public double kcal() {
        return jniKcal();
    }

    /**
     * Função para obter o valor máximo de caloria
     * @return Valor da calorimetria máxima (kcal)
     */
    public double kcalMax() {
        return jniKcalMax();
    }

    /**
     * Função para obter a quilometragem máxima de distância
     * @return Quilometragem da corrida suportada no estado atual da stamina (km)
     */
    public double distanceMax() {
        return jniDistanceMax();
    }

    /**
     * Função para obter o segundo de recuperação
     * @param second  Tempo decorrido da corrida (segundo)
     * @return Tempo para ativar a opção de corrida (segundo)
     */
    public long secondsRecovery(final long second) {
        return jniSecondsRecovery(second);
    }

    /**
     * Função para obter o Checksum para a chamada initUser
     * @return Chave String para a chamada initUser
     */
    public String checksum() {
        double a = jniA();
        double b = jniB();
        int c = jniC();
        if (a <= 0) {
            return "-1";
        }
        else if (b <= 0) {
            return "-1";
        }
        else if (c <= 0) {
            return "-1";
        }
        String checkSum = "{\"" + jniJsonKey(1) + "\":\"" + String.valueOf(a) + "\",\"" + jniJsonKey(2) + "\":\"" + String.valueOf(b) +"\",\"" + jniJsonKey(3) + "\":\"" + String.valueOf(c) + "\"}";
        try {
            byte[] data = checkSum.getBytes();
            byte[] encodedData = RSAUtils.encryptByPrivateKey(data, jniPrivateKey());
            checkSum = Base64Utils.encode(encodedData);
        }
        catch (Exception e) {
        }
        return checkSum;
    }

    /***** Native functions *****/
    native String jniClientId();
    native String jniPublicKey();
    native String jniPrivateKey();
    native String jniDeviceKey();
    native String jniJsonKey(int case1);
    native String jniPlatformKey(int case2);
    native String jniCloudUrl(int case3);
    native void jniInitUser(int age, int sex, int kg, int cm, int hrMax, int recorderType, int hrResting, double a, double b, int c, double anaerobicThreshold, double setupValue);
    native void jniUpdateHr(long second, int hr);
    native void jniUpdateRoute(long second, double km, double kmh, int recorderType, double longitude, double latitude, double altitude);
    native int jniHrZone(int hr);
    native double jniStamina();
    native double jniStaminaFromElapsedSeconds(long second);
    native double jniKcal();
    native long jniSecondsRecovery(long second);
    native double jniKcalMax();
    native double jniDistanceMax();
    native double jniA();
    native double jniB();
    native int jniC();
    native double jniANow(long second);
    native double jniBNow(long second);
    native double jniAerobicFromElapsedSeconds(long second);
    native double jniAnaerobicFromElapsedSeconds(long second);
    native double jniAerobic();
    native double jniAnaerobic();
    native double jniIncline();
    native void jniCheckSuccess();
    native void jniCheckFail();
}
