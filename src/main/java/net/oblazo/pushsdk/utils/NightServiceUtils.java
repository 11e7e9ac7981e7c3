package net.oblazo.pushsdk.utils;

import android.content.Context;
import android.util.Log;

import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.TimeZone;

/**
 * Decides whether a periodic call should run now. It spreads launches at random across the UTC
 * night window and uses a fixed period during the day.
 */
public class NightServiceUtils {
    private static final long MILLIS_PER_SECOND = 1000;
    private static final long MILLIS_PER_MINUTE = 60 * 1000;
    private static final long MILLIS_PER_HOUR = 60 * 60 * 1000;
    private long currentHour;
    private Context context;
    private String logTag;

    public NightServiceUtils(Context context, String TAG) {
        this.context = context;
        this.logTag = TAG;
    }

    public void setCurrentHour(long currentHour) {
        this.currentHour = currentHour;
    }

    /**
     * Metodo encargado de chequear si se debe lanzar un servicio de noche o uno diurno
     *
     * @param lastCallTime    tiemp en el que se realizo la ultima llamada
     * @param callPeriod      tiempo de diferencia en entre llamadas diurnas
     * @param callName        nombre de la llamada
     * @param callTime        tiempo para enviar la llamdad
     * @return verdadero si se debe lanzar el servixio falso en caso contrario.
     */
    public boolean checkIfLaunchService(long lastCallTime, long callPeriod, String callName, long callTime) {

        // Si es la primera vez que se crea el servicio pues siempre se debe lanzar
        if (lastCallTime == 0) {

            Log.d(logTag, "-----------REGISTER SERVICE OF " + callName + "-------------");
            Log.d(logTag, "TS " + callName + ": " + TimeUtils.getTime(System.currentTimeMillis()));
            Log.d(logTag, "Launching " + callName + "...");
            Log.d(logTag, " ");
            return true;

        } else {

            // Reads currentHour, not lastCallTime, so setCurrentHour must be called with the
            // present time first.
            long remainingNightTime = getRemainingNightTime(currentHour);
            // Si los servicios de noche aun no han finalizado (son menos de las 6 am)
            if (remainingNightTime != 0) {

                Log.d(logTag, "-----------------------LAUNCH NIGHT SERVICES------------------");
                Log.d(logTag, "Last call " + callName + " was realized: " + TimeUtils.getTime(lastCallTime));

                // Si la ultima llamada no se realizo en un horario de la noche, pues se debe hacer un chequeo de servicios
                // para saber si se lanza el servicio
                if (!isInNightPeriod(lastCallTime)) {
                    // Chequear que servicio nocturno se debe lanzar
                    if (checkService(callName)) {

                        Log.d(logTag, "-----------UPDATE SERVICE OF " + callName + "-------------");
                        // A callTime of 0 is taken as no timestamp to report.
                        if (callTime != 0) {
                            Log.d(logTag, "TS " + callName + ": " + TimeUtils.getTime(callTime));
                        }
                        Log.d(logTag, "Launching " + callName + "...");
                        Log.d(logTag, " ");
                        return true;
                    }

                    Log.d(logTag, "This call is not selected to make the Update of " + callName);
                    Log.d(logTag, " ");
                    return false;

                    // Si la ultima llamada fue dentro del horario de la noche,
                    // pues se debe ver si ya se cumplio el periodo de tiempo de la llamada.
                } else {
                    // Si el tiempo transcurrido entre la hora de la ultima llamada y ahora supera el periodo de la llamada
                    if (TimeUtils.checkTimeDiference(lastCallTime, callPeriod)) {

                        Log.d(logTag, "-----------DIARY UPDATE SERVICE OF " + callName + "-------------");
                        if (callTime != 0) {
                            Log.d(logTag, "TS " + callName + ": " + TimeUtils.getTime(callTime));
                        }
                        Log.d(logTag, "Launching " + callName + "...");
                        Log.d(logTag, " ");
                        return true;

                        // Si aun no ha finalizado el periodo de tiempo
                    } else {

                        Log.d(logTag, callName + " were updated by NightServices at " + TimeUtils.getTime(lastCallTime));
                        Log.d(logTag, "Not necessary to launch the " + callName + " call");
                        Log.d(logTag, " ");
                        return false;
                    }
                }

                // Si los servicio de noche han finalizado ya
            } else {

                // Si el tiempo transcurrido entre la hora de la ultima llamada y ahora supera el periodo de la llamada
                if (TimeUtils.checkTimeDiference(lastCallTime, callPeriod)) {

                    Log.d(logTag, "-----------DIARY UPDATE SERVICE OF " + callName + "-------------");
                    if (callTime != 0) {
                        Log.d(logTag, "TS " + callName + ": " + TimeUtils.getTime(callTime));
                    }
                    Log.d(logTag, "Launching " + callName + "...");
                    Log.d(logTag, " ");
                    return true;

                    // Si aun no ha finalizado el periodo de tiempo
                } else {

                    Log.d(logTag, "Last call to " + callName + " is " + TimeUtils.getTime(lastCallTime));
                    Log.d(logTag, "Not necessary to launch the " + callName + " call");
                    Log.d(logTag, " ");
                    return false;
                }
            }
        }

    }

    /**
     * Metodo encargado de obtener el tiempo restante en milisegundos para finalizar los servicos de noche
     *
     * @param lastCallTime datos de la hora de la ultima llamada al servicio al servidor
     * @return tiempo restande en milisegundos para que se terminen los servicios de la noche
     */
    private long getRemainingNightTime(long lastCallTime) {
        long remainingTime = 0;

        // Si no es la primera vez que se ejuta el servicio de envio de tag
        if (lastCallTime != 0) {

            Date lastDate = new Date(lastCallTime);
            Calendar lastCall = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            lastCall.setTime(lastDate);

            int hour = lastCall.get(Calendar.HOUR_OF_DAY);
            int min = lastCall.get(Calendar.MINUTE);
            int sec = lastCall.get(Calendar.SECOND);

            // Night ends at 05:59:59 UTC. At 04:30:15 UTC this gives 1 h + 29 min + 44 s =
            // 5,384,000 ms. Any hour from 06 on returns 0, and so does 05:59:59 itself, which
            // counts as daytime.
            long remainingHours = 5 - hour;

            if (remainingHours < 0) {
                return 0;
            }

            remainingTime = (remainingHours * MILLIS_PER_HOUR) +
                    ((59 - min) * MILLIS_PER_MINUTE) +
                    ((59 - sec) * MILLIS_PER_SECOND);
        }

        return remainingTime;
    }

    /**
     * Metodo encargado de chequear si la ultima llamata realizada fue dentro del horario de la noche
     *
     * @param lastCallTime hora en la que se realizo la ultima llamada
     * @return verdadero si la ultima llamada se realizo dentro del periodo de la noche, falso en caso contrario
     */
    private boolean isInNightPeriod(long lastCallTime) {

        // Si no es la primera vez que se ejecuta el servicio de envio de tag
        if (lastCallTime != 0) {

            Date lastDate = new Date(lastCallTime);
            Calendar lastCall = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            lastCall.setTime(lastDate);

            int hour = lastCall.get(Calendar.HOUR_OF_DAY);

            // Night is 00:00 to 05:59 in UTC, not in the device's local time.
            if (hour < 6 && hour >= 0) {
                Log.d(logTag, "Is Last Call In Night Period? YES");
                return true;
            }

            Log.d(logTag, "Is Last Call In Night Period? NO");
        }

        return false;
    }

    /**
     * Metodo encargado de chequear que servicio hay que lanzar instantaneamente
     *
     * @param callName nombre del servicio a lanzar
     */
    private boolean checkService(String callName) {

        Log.d(logTag, " ");
        Log.d(logTag, "+++++++++++++++++CHECK SERVICE " + callName + "++++++++++++++++++++++");
        // Calcular la cantidad de llamadas a la api que quedan por hacer
        int numberOfCalls = calculateNumberOfCalls();

        // Zero remaining slots means this is the last chance before night ends, so the launch is
        // forced rather than left to chance.
        if (isLastCall(numberOfCalls)) {
            Log.d(logTag, "Last call in the night service.");
            return true;
        }

        // Obtener un aleatorio entre 0 y la cantidad de llamadas
        int random = randomCallIndex(numberOfCalls);

        return isRandomlySelected(random);
    }

    /**
     * Metodo encargado de calcular el numero de lanzamientos de servicios hay en el periodon nocturno
     *
     * @return numero de lanzamientos nocturnos
     */
    private int calculateNumberOfCalls() {

        // Used only for logging. The night window end is fixed by getRemainingNightTime.
        long finalTime = 6 * MILLIS_PER_HOUR - MILLIS_PER_SECOND; // Tiempo del ultimo lanzamiento a las 05:59:59
        Log.d(logTag, "FinalTime(" + TimeUtils.getTimeWithoutDate(finalTime) + ") = " + finalTime + " ms");

        // Obtencion del tiempo resstante para finalizar los servicios de la noche
        long nightRemainingTime = getRemainingNightTime(currentHour);

        // Obtencion del tiempo entre llamadas al alojamiento del tag en el servidor
        long callsPeriod = PreferenceUtils.getTimeToAlarm(context);

        Log.d(logTag, "Time to finish the Night services: " + TimeUtils.getPeriodTime(nightRemainingTime) + " -> " + nightRemainingTime + "ms");
        Log.d(logTag, "Period of oblazo Service: " + TimeUtils.getPeriodTime(callsPeriod) + " -> " + callsPeriod + " ms");

        // Integer division already drops the fraction: 5,384,000 / 900,000 = 5 remaining calls. A
        // zero period from preferences throws ArithmeticException.
        long callsCalculation = nightRemainingTime / callsPeriod;

        // Tranformando a entero el numero de llamadas restantes
        return (int) Math.ceil(callsCalculation);
    }

    /**
     * Metoo encargado de averiguar si jr se ha llegado a la ultima llamada
     *
     * @param numberOfCalls numero de llamadas restantes por realizar
     * @return verdadero si se llego al ultimo servicio a lanzar, falso en caso contrario
     */
    private boolean isLastCall(int numberOfCalls) {
        return numberOfCalls == 0;
    }

    /**
     * Metodo encargado de obtener un indice aleatorio entre 0 y el numero de lanzamientos nocturnos
     *
     * @param numberOfCalls numero de lanzamientos nocturnos
     * @return indice aleatorio obtenido
     */
    private int randomCallIndex(int numberOfCalls) {
        int random = new Random().nextInt(numberOfCalls + 1);

        Log.d(logTag, "Number of calls: " + numberOfCalls);
        Log.d(logTag, "RANDOM: " + random);

        return random;
    }

    /**
     * Metodo encargado de averiguar si el aleatorio obtenido da true
     *
     * @param random indice aleatorio obtenido
     * @return verdadero si el indice aleatorio es 0
     */
    private boolean isRandomlySelected(int random) {
        return (random == 0);
    }

    /**
     * Metodo encargado de obtener un tiempo aleatorio dentro del periodo nocturno en milisegundos
     *
     * @return tiempo obtenido de forma aleatoria
     */
    public long randomHour() {
        int hours = getRandom(5, 0);
        int minutes = getRandom(59, 0);
        int seconds = getRandom(59, 0);

        // Offset from midnight in 0..21,599,000 ms. For example, 5 h 59 min 59 s gives 21,599,000,
        // which never passes the last night launch at 05:59:59.
        long randomTime = (hours * MILLIS_PER_HOUR) + (minutes * MILLIS_PER_MINUTE) + (seconds * MILLIS_PER_SECOND);

        return randomTime;
    }

    /**
     * Metodo encargado de obtener un numero aleatorio entre dos numeros
     *
     * @param maxLimit limite maximo del random
     * @param minLimit limite minimo del random
     * @return cantidad aleatoria entre los dos limites
     */
    public int getRandom(int maxLimit, int minLimit) {

        // Both limits are inclusive. maxLimit must be at least minLimit, because nextInt rejects a
        // bound of 0 or less.
        int random = new Random().nextInt((maxLimit - minLimit) + 1) + minLimit;

        return random;
    }
}
