/*
 * A bound Android service that wraps Bluetooth Low Energy scanning, GATT connection, service
 * discovery and data reception, and reports each event to the rest of the app through broadcasts.
 * Clients bind through LocalBinder and call startScan and stopScan, which report each device found
 * as a broadcast with its address and name, and then call connect(address). The GATT callbacks run
 * in a chain: a successful connection starts discovery, and discovery keeps the data
 * characteristics of the first supported service and queues the writes that enable notifications.
 * Each write-complete callback starts the next queued write, and onCharacteristicChanged
 * rebroadcasts the incoming text. The bluetoothGatt field is set by connect and shared by the
 * callbacks and onDestroy.
 */
package com.lorverio.pagobeacontaxi.servicios;

import android.annotation.TargetApi;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import com.lorverio.pagobeacontaxi.clases.AppLogger;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;

/**
 * Servicio para gestionar todo lo relacionado con Bluetooth descubrimiento de dispositivos, conexion y datos.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class MldpBluetoothService extends Service {

    private static final String TAG = MldpBluetoothService.class.getSimpleName();

    /**
     * Sixteen bytes compared, in order, against the 128-bit service UUID field of an advertisement
     * record when scanning on devices older than Lollipop.
     */
    private static final byte[] ADV_PREFIX_BYTES = new byte[]{(byte) 0x00, (byte) 0x03, (byte) 0x00, (byte) 0x3a, (byte) 0x12, (byte) 0x08, (byte) 0x1a, (byte) 0x02, (byte) 0xdd, (byte) 0x07, (byte) 0xe6, (byte) 0x58, (byte) 0x03, (byte) 0x5b, (byte) 0x03, (byte) 0x00};

    /**
     * Three service families are accepted: one data characteristic under the MLDP or HM10 service,
     * or a TX/RX pair under the Transparent service.
     */
    private static final UUID MLDP_SERVICE_UUID = UUID.fromString("00035b03-58e6-07dd-021a-08123a000300");
    private static final UUID HM10_SERVICE_UUID = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    private static final UUID MLDP_DATA_UUID = UUID.fromString("00035b03-58e6-07dd-021a-08123a000301");
    private static final UUID HM10_CHARACTERISTIC_UUID = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    private static final UUID TRANSPARENT_SERVICE_UUID = UUID.fromString("49535343-fe7d-4ae5-8fa9-9fafd205e455");
    private static final UUID TRANSPARENT_TX_UUID = UUID.fromString("49535343-1e4d-4bd9-ba61-23c647249616");
    private static final UUID TRANSPARENT_RX_UUID = UUID.fromString("49535343-8841-43f4-a8d4-ecbe34729bb3");
    /**
     * This is the standard Client Characteristic Configuration descriptor; writing
     * ENABLE_NOTIFICATION_VALUE to it makes the peripheral send notifications.
     */
    private static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Filled by onServicesDiscovered and reset to null at the start of each discovery.
     */
    private BluetoothGattCharacteristic mldpCharacteristic, txCharacteristic, rxCharacteristic;
    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothGatt bluetoothGatt;

    /**
     * Android's GATT client handles one outstanding operation at a time, so the head of each queue
     * is the write in flight. The matching write callback removes it and starts the next one.
     */
    private final Queue<BluetoothGattDescriptor> descriptorQueue = new LinkedList<>();
    private final Queue<BluetoothGattCharacteristic> characteristicQueue = new LinkedList<>();

    private final BluetoothAdapter.LeScanCallback leScanCallback =
            new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
                    try {
                        Intent intent;
                        // On Lollipop and later every device seen is reported without filtering.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                            // Filtrar los paquete de escaneo con el UUID especifico de MLDP en su prefijo
                            int skip;
                            // The scan record is a sequence of AD structures, each a length byte
                            // followed by a type byte and data. skip = length + 1 jumps to the
                            // next structure, so a length byte of 0x11 moves 18 bytes ahead.
                            for (int i = 0; i < scanRecord.length - 1; i += skip) {
                                skip = (scanRecord[i] & 0xFF) + 1;
                                // Types 0x06 and 0x07 are the incomplete and complete lists of
                                // 128-bit service UUIDs; other structures are skipped.
                                if (scanRecord[i + 1] != 0x06 && scanRecord[i + 1] != 0x07) {
                                    continue;
                                }
                                // Length 0x11 (17) is one type byte plus one 16-byte UUID; any
                                // other length, or a record too short to hold the UUID, stops the
                                // search without a broadcast.
                                if ((scanRecord[i] != (byte) 0x11) || ((i + 2 + 15) >= scanRecord.length)) {
                                    break;
                                }
                                i += 2;
                                for (byte prefixByte : ADV_PREFIX_BYTES) {
                                    if (prefixByte != scanRecord[i++]) {
                                        // The first byte that differs ends the callback, so the
                                        // device is not reported.
                                        return;
                                    }
                                }

                                intent = new Intent("com.microchip.mldpterminal3.ACTION_BLE_SCAN_RESULT");
                                intent.putExtra("BLE_SERVICE_DEVICE_ADDRESS", device.getAddress());
                                // getName() may return null for devices that advertise no name, so
                                // receivers must allow for a null extra.
                                intent.putExtra("BLE_SERVICE_DEVICE_NAME", device.getName());
                                sendBroadcast(intent);
                                break;
                            }
                        } else {
                            // Enviar el dispositivo encontrado a la actividad de escaneo de dispositivos para ser
                            // agregado en la lista
                            intent = new Intent("com.microchip.mldpterminal3.ACTION_BLE_SCAN_RESULT");
                            intent.putExtra("BLE_SERVICE_DEVICE_ADDRESS", device.getAddress());
                            intent.putExtra("BLE_SERVICE_DEVICE_NAME", device.getName());
                            sendBroadcast(intent);
                        }
                    } catch (Exception e) {
                        // Any exception, such as an index past the end of a malformed record, is
                        // logged and the device is ignored.
                        AppLogger.error(TAG, "Oops, exception caught in " + e.getStackTrace()[0].getMethodName() + ": " + e.getMessage());
                    }
                }
            };

    /**
     * This counts the retries left after a failed connection attempt; a callback with a success
     * status resets it to 0.
     */
    private int connectRetries = 0;
    private boolean connected = true;
    private boolean ready = true;
    /**
     * Holds the last non-empty text received from the peripheral.
     */
    private String lastResponse = null;

    // Implementar las llamadas de regreso de GATT para manejar los cambios de estado tales como
    // Conexiones nuevas, servicios descubiertos, o la recepcion de datos.
    private final BluetoothGattCallback gattCallback =
            new BluetoothGattCallback() {
                @Override
                public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                    try {
                        // Estado de la conexion que esta cambiando?
                        if (status == BluetoothGatt.GATT_SUCCESS) {
                            // Restablecer conteo de intentos de conexion
                            connectRetries = 0;
                            if (newState == BluetoothProfile.STATE_CONNECTED) {
                                Intent intent = new Intent("com.microchip.mldpterminal3.ACTION_BLE_CONNECTED");
                                sendBroadcast(intent);
                                AppLogger.info(TAG, "Connected to BLE");
                                connected = true;
                                // The queues are emptied on a new connection because a write is
                                // started right away only when the queue holds exactly one entry,
                                // so stale entries from the previous link would block new ones.
                                descriptorQueue.clear();
                                characteristicQueue.clear();
                                // Discovery runs asynchronously, and its result arrives in
                                // onServicesDiscovered.
                                bluetoothGatt.discoverServices();
                                gatt.discoverServices();

                            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                                Intent intent = new Intent("com.microchip.mldpterminal3.ACTION_BLE_DISCONNECTED");
                                sendBroadcast(intent);
                                connected = false;
                                AppLogger.info(TAG, "Disconnected");
                            }
                        } else {
                            // Because of the post-decrement, a value of 2 gives two more
                            // gatt.connect() calls (2→1, then 1→0); the next failure sees 0,
                            // leaves the counter at -1 and falls through to the disconnect check.
                            if (connectRetries-- > 0) {
                                // Intentar conectar de nuevo
                                gatt.connect();
                                AppLogger.error(TAG, "Connection attempt failed, trying again");
                            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                                Intent intent = new Intent("com.microchip.mldpterminal3.ACTION_BLE_DISCONNECTED");
                                sendBroadcast(intent);
                                AppLogger.error(TAG, "Unexpectedly disconnected from BLE device");
                            }
                            else {
                                // A failed status that is neither retried nor a disconnect is
                                // ignored without any broadcast.
                                return;
                            }
                        }
                    } catch (Exception e) {
                        AppLogger.error(TAG, "Oops, exception caught in 3" + e.getStackTrace()[0].getMethodName() + ": " + e.getMessage());
                    }
                }

                @Override
                // Nuevos servicios fueron descubiertos
                public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                    try {
                        // Clearing these first makes the fields reflect only this discovery, not a
                        // previous connection.
                        mldpCharacteristic = txCharacteristic = rxCharacteristic = null;
                        if (status == BluetoothGatt.GATT_SUCCESS) {

                            List<BluetoothGattService> services = gatt.getServices();
                            if (services == null) {
                                AppLogger.info(TAG, "No BLE services found");
                                return;
                            }

                            // The loop stops at the first matching service (see the break below),
                            // so only one service family is configured per discovery.
                            for (BluetoothGattService service : services) {
                                UUID uuid = service.getUuid();
                                if (uuid.equals(MLDP_SERVICE_UUID) || uuid.equals(HM10_SERVICE_UUID) || uuid.equals(TRANSPARENT_SERVICE_UUID)) {
                                    // Obtener las caracteristicas para el servicio MLDP o HM10 o Transparent
                                    List<BluetoothGattCharacteristic> gattCharacteristics = service.getCharacteristics();
                                    for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                                        uuid = gattCharacteristic.getUuid();
                                        if (uuid.equals(TRANSPARENT_TX_UUID)) {
                                            txCharacteristic = gattCharacteristic;
                                            // Habilitar notificaciones para Caracteristica en TX
                                            int charaProp = gattCharacteristic.getProperties();
                                            // Notifications are enabled both locally and on the
                                            // peripheral, through the descriptor write. That write
                                            // starts immediately only if no other descriptor write
                                            // is pending; otherwise onDescriptorWrite starts it
                                            // later.
                                            if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                                                bluetoothGatt.setCharacteristicNotification(gattCharacteristic, true);
                                                BluetoothGattDescriptor descriptor = gattCharacteristic.getDescriptor(CLIENT_CONFIG_UUID);
                                                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                                descriptorQueue.add(descriptor);
                                                if (descriptorQueue.size() == 1)
                                                    bluetoothGatt.writeDescriptor(descriptor);
                                            }
                                            // Write-without-response is selected whenever the
                                            // characteristic supports it, so writes are not
                                            // acknowledged by the peripheral.
                                            if ((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0)
                                                gattCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                                            AppLogger.error(TAG, "Found Transparent service Tx characteristics");
                                        }
                                        if (uuid.equals(TRANSPARENT_RX_UUID)) {
                                            rxCharacteristic = gattCharacteristic;
                                            int charaProp = gattCharacteristic.getProperties();
                                            if ((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0)
                                                gattCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                                            // Finding the RX characteristic is announced with
                                            // ACTION_BLE_REQ_ENABLE_BT, the same action sent when
                                            // the MLDP/HM10 characteristic's notifications are
                                            // requested.
                                            Intent intent = new Intent("com.microchip.mldpterminal3.ACTION_BLE_REQ_ENABLE_BT");
                                            sendBroadcast(intent);
                                            AppLogger.error(TAG, "Found Transparent service Rx characteristics");
                                        }
                                        // A single characteristic is used here both to receive
                                        // notifications and to write data.
                                        if (uuid.equals(MLDP_DATA_UUID) || uuid.equals(HM10_CHARACTERISTIC_UUID)) {
                                            mldpCharacteristic = gattCharacteristic;
                                            int charaProp = gattCharacteristic.getProperties();
                                            if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                                                bluetoothGatt.setCharacteristicNotification(gattCharacteristic, true);
                                                BluetoothGattDescriptor descriptor = gattCharacteristic.getDescriptor(CLIENT_CONFIG_UUID);
                                                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                                descriptorQueue.add(descriptor);
                                                if (descriptorQueue.size() == 1)
                                                    bluetoothGatt.writeDescriptor(descriptor);
                                                Intent intent = new Intent("com.microchip.mldpterminal3.ACTION_BLE_REQ_ENABLE_BT");
                                                sendBroadcast(intent);
                                            }
                                            if ((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0) {
                                                gattCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                                            }
                                            AppLogger.debug(TAG, "Found MLDP service and characteristics");
                                        }
                                    }
                                    break;
                                }
                            }
                            // Discovery counts as unsuccessful only if neither the single data
                            // characteristic nor the complete TX/RX pair was found; this is only
                            // logged.
                            if ((mldpCharacteristic == null) && ((txCharacteristic == null) || (rxCharacteristic == null))) {
                                AppLogger.debug(TAG, "Did not find MLDP or Transparent service");
                            }

                        } else {
                            AppLogger.warning(TAG, "Failed service discovery with status: " + status);
                        }
                    } catch (Exception e) {
                        AppLogger.error(TAG, "Oops, exception caught in " + e.getStackTrace()[0].getMethodName() + ": " + e.getMessage());
                    }
                }

                @Override
                // Resultado operacion de lectura caracteristica
                public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

                }

                @Override
                // Resultado operacion de escritura caracteristica
                public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                    try {
                        if (status != BluetoothGatt.GATT_SUCCESS)
                            AppLogger.warning(TAG, "Error writing GATT characteristic with status: " + status);
                        // The head of the queue is the write that just finished, even if it
                        // failed. It is removed, and the next queued characteristic is written,
                        // which keeps one write in flight at a time.
                        characteristicQueue.remove();
                        if (characteristicQueue.size() > 0)
                            bluetoothGatt.writeCharacteristic(characteristicQueue.element());
                    } catch (Exception e) {
                        AppLogger.error(TAG, "Oops, exception caught in " + e.getStackTrace()[0].getMethodName() + ": " + e.getMessage());
                    }
                }

                @Override
                // Resultado operacion de lectura descriptor
                public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {

                }

                @Override
                // Resultado operacion de escritura descriptor
                public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                    try {
                        if (status != BluetoothGatt.GATT_SUCCESS)
                            AppLogger.warning(TAG, "Error writing GATT descriptor with status: " + status);
                        // With two descriptors queued, the first was written during discovery and
                        // the second is written here once the first completes.
                        descriptorQueue.remove();
                        if (descriptorQueue.size() > 0)
                            bluetoothGatt.writeDescriptor(descriptorQueue.element());
                    } catch (Exception e) {
                        AppLogger.error(TAG, "Oops, exception caught in " + e.getStackTrace()[0].getMethodName() + ": " + e.getMessage());
                    }
                }

                @Override
                // Operacion de lecturaa RSSI
                public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {

                }

                @Override
                // Operacion de confiable de escritura ha sido completada
                public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {

                }

                @Override
                // Datos de una caracteristica con las notificaciones habilitadas fueron recibidos o indicador recibido
                /**
                 * Envia un mensaje en broadcast con la respuesta de la placa con el nombre ACTION_BLE_DATA_RECEIVED
                 * @param gatt interfaz de consulta de caracteristicas
                 * @param characteristic caracteristica de la cual se quiere conseguir los datos
                 */
                public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                    try {
                        if (MLDP_DATA_UUID.equals(characteristic.getUuid()) || (HM10_CHARACTERISTIC_UUID.equals(characteristic.getUuid())) || (TRANSPARENT_TX_UUID.equals(characteristic.getUuid()))) {
                            // getStringValue(0) decodes the whole value, from offset 0, as a
                            // string.
                            String value = characteristic.getStringValue(0);
                            AppLogger.debug(TAG, "New notification or indication" + value);
                            // The broadcast is sent even for an empty value, but lastResponse
                            // keeps the previous text in that case.
                            Intent intent = new Intent("com.microchip.mldpterminal3.ACTION_BLE_DATA_RECEIVED");
                            intent.putExtra("RESPUESTA_PLACA_BT", value);
                            sendBroadcast(intent);
                            if (!value.equals("")) {
                                lastResponse = value;
                            }
                        }
                    } catch (Exception e) {
                        AppLogger.error(TAG, "Oops, exception caught in " + e.getStackTrace()[0].getMethodName() + ": " + e.getMessage());
                    }
                }
            };

    // Revisar el estado bluetooth en el dispositivo
    public boolean isBluetoothEnabled() {
        try {
            if ((bluetoothAdapter != null) && (bluetoothAdapter.isEnabled())) return true;
        } catch (Exception e) {
            AppLogger.error(TAG, "Oops, exception caught in " + e.getStackTrace()[0].getMethodName() + ": " + e.getMessage());
        }
        return false;
    }

    // Iniciar escaneo para dispositivos BLE
    public void startScan() {
        try {
            bluetoothAdapter.startLeScan(leScanCallback);
        } catch (Exception e) {
            AppLogger.error(TAG, "Oops, exception caught in " + e.getStackTrace()[0].getMethodName() + ": " + e.getMessage());
        }
    }

    // Conectar con el dispositivo BLE de esa direccion
    public void connect(String address) {
        try {
            bluetoothGatt = bluetoothAdapter.getRemoteDevice(address).connectGatt(this, false, gattCallback);
        } catch (Exception e) {
            AppLogger.error(TAG, "Oops, exception caught in " + e.getStackTrace()[0].getMethodName() + ": " + e.getMessage());
        }
    }

    // Detener escaneo para dispositivos BLE
    public void stopScan() {
        try {
            bluetoothAdapter.stopLeScan(leScanCallback);
        } catch (Exception e) {
            AppLogger.error(TAG, "Oops, exception caught in " + e.getStackTrace()[0].getMethodName() + ": " + e.getMessage());
        }
    }

    // Retornar un binder al servicio para permitir el acceso directo a el
    public class LocalBinder extends Binder {
        public MldpBluetoothService getService() {
            return MldpBluetoothService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder();
    }

    @Override
    // Llamado por el SO cuando el servicio es creado
    /**
     * Inicializar el bluetooth adapter. Obtener una referencia al llegar aqui si todo va bien
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void onCreate() {
        super.onCreate();
        try {
            bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                AppLogger.error(TAG, "Unable to initialize the BluetoothManager");
                return;
            }
            bluetoothAdapter = bluetoothManager.getAdapter();
            if (bluetoothAdapter == null) {
                AppLogger.error(TAG, "Unable to obtain a BluetoothAdapter");
            }
        } catch (Exception e) {
            AppLogger.error(TAG, "Oops, exception caught in 1" + e.getStackTrace()[0].getMethodName() + ": " + e.getMessage());
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void onDestroy() {
        try {
            if (bluetoothGatt != null) {
                bluetoothGatt.close();
                bluetoothGatt = null;
            }
        } catch (Exception e) {
            AppLogger.error(TAG, "Oops, exception caught in 2" + e.getStackTrace()[0].getMethodName() + ": " + e.getMessage());
        }
        super.onDestroy();
    }

    @Override
    // Los clientes estan desconectados con el servicio
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }
}
