/*
 * Keeps a garage of cars in private shared preferences, each holding its name and its own JSON
 * record of fuel, oil, service, part, plan and odometer entries, plus the index of the active car.
 * Only the active car's data is parsed into the shared CarRecords object by load(); every public
 * mutator changes that object and then calls save(), which rebuilds the whole JSON and writes it
 * back into the active car's slot. Every garage access re-reads and re-parses the stored string
 * through garage(), so changes to a parsed copy only last once written back with putString. load()
 * appends to the lists, so switching or restoring must clear them first.
 */
package com.evravan.anghamivoice;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * يحفظ سجلات العربيات في تفضيلات التطبيق.
 */
public class Car {
    /**
     * Name of the private preferences file that holds both keys below.
     */
    private static final String PREFS = "anghami_voice_car";
    /**
     * Older single-car record; garage() reads it once to build the first car when the garage is
     * missing or empty, and save() writes here only when no active car can be found.
     */
    private static final String KEY = "data";
    /**
     * Garage JSON shaped as {"cars":[{"name":..., "data":{...}}], "active":index}.
     */
    private static final String KEY_GARAGE = "garage";

    /**
     * Every read and write of the garage and the older record goes through this handle.
     */
    private final SharedPreferences prefs;
    /**
     * In-memory copy of the active car's records, filled by load() and serialised by save();
     * callers reach it through records().
     */
    private final CarRecords records = new CarRecords();



    public Car(Context ctx) {
        // MODE_PRIVATE keeps the file readable only by this app; the constructor loads the active
        // car at once so records() is filled before any call.
        prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        load();
    }


    /** ── جراج: عدد عربيات ── */
    private JSONObject garage() {
        // Returns the stored garage, or builds one when it is unreadable or has no cars: the older
        // single-car record becomes car 0, named after its "name" field or the default name, and
        // is made active.
        try {
            JSONObject g = new JSONObject(prefs.getString(KEY_GARAGE, "{}"));
            JSONArray cars = g.optJSONArray("cars");
            // An empty or missing car list is treated like a parse failure so that the catch block
            // rebuilds the garage.
            if (cars == null || cars.length() == 0) throw new Exception();
            return g;
        } catch (Exception e) {
            JSONObject g = new JSONObject();
            JSONArray cars = new JSONArray();
            try {
                // When the older key is absent this parses "{}", giving one car with the default
                // name and empty data.
                JSONObject def = new JSONObject(prefs.getString(KEY, "{}"));
                JSONObject car = new JSONObject();
                car.put("name", def.optString("name", "عربيتي"));
                car.put("data", def);
                cars.put(car);
                g.put("cars", cars);
                g.put("active", 0);
                // The rebuilt garage is persisted at once, so the migration happens only on the
                // first call that finds no cars.
                prefs.edit().putString(KEY_GARAGE, g.toString()).apply();
            } catch (Exception ignored) {}
            return g;
        }
    }

    /**
     * Names come back in garage order, so a position in this list is the same index stored as
     * "active".
     */
    public java.util.List<String> carNames() {
        java.util.List<String> out = new java.util.ArrayList<String>();
        try {
            JSONArray cars = garage().optJSONArray("cars");
            if (cars != null) for (int i = 0; i < cars.length(); i++) {
                JSONObject c = cars.optJSONObject(i);
                if (c != null) out.add(c.optString("name", "عربيتي"));
            }
        } catch (Exception ignored) {}
        return out;
    }

    public String activeName() {
        try {
            JSONObject g = garage();
            JSONArray cars = g.optJSONArray("cars");
            // An index outside the car list, or any parse error, falls through to the default name
            // instead of throwing.
            int a = g.optInt("active", 0);
            if (cars != null && a >= 0 && a < cars.length()) {
                return cars.getJSONObject(a).optString("name", "عربيتي");
            }
        } catch (Exception ignored) {}
        return "عربيتي";
    }

    /** يبدّل العربية النشطة — يطابق الاسم جزئيًا (تعرف على الكلام) */
    public boolean switchTo(String spoken) {
        try {
            JSONObject g = garage();
            JSONArray cars = g.optJSONArray("cars");
            if (cars == null) return false;
            // Both the spoken text and each stored name go through CarRecords.partKey, so the
            // match ignores whatever that function normalises away; the first car that matches
            // wins.
            String want = CarRecords.partKey(spoken);
            for (int i = 0; i < cars.length(); i++) {
                String nm = cars.getJSONObject(i).optString("name", "");
                String nk = CarRecords.partKey(nm);
                // Accepts an exact key match or one CarRecords.samePart approves, so a partly
                // recognised name can still select a car.
                if (nk.equals(want) || CarRecords.samePart(nk, want)) {
                    g.put("active", i);
                    prefs.edit().putString(KEY_GARAGE, g.toString()).apply();
                    // The lists are cleared before load() because load() only appends; without
                    // this the new car would inherit the old car's entries.
                    records.fuel.clear(); records.oil.clear(); records.service.clear();
                    records.odos.clear();
                    records.parts.clear(); records.plans.clear();
                    // load() also sets records.name from the newly active car.
                    load();
                    return true;
                }
            }
        } catch (Exception ignored) {}
        return false;
    }

    public boolean addCar(String name) {
        // Blank or null names are refused before the garage is read.
        if (name == null || name.trim().isEmpty()) return false;
        try {
            JSONObject g = garage();
            JSONArray cars = g.optJSONArray("cars");
            if (cars == null) cars = new JSONArray();
            for (int i = 0; i < cars.length(); i++) {
                // A name whose partKey equals an existing car's is taken as a duplicate and
                // rejected, so two cars never share a key.
                if (CarRecords.partKey(cars.getJSONObject(i).optString("name", ""))
                        .equals(CarRecords.partKey(name))) return false;
            }
            JSONObject car = new JSONObject();
            car.put("name", name.trim());
            car.put("data", new JSONObject());
            cars.put(car);
            g.put("cars", cars);
            // The new car is appended with empty data and does not become active; switchTo must be
            // called to use it.
            prefs.edit().putString(KEY_GARAGE, g.toString()).apply();
            return true;
        } catch (Exception e) { return false; }
    }

    // ───────── Load / Save ─────────
    private void load() {
        try {
            // Starts empty so that a missing or unreadable active car loads no records and leaves
            // records.name unchanged.
            JSONObject root = new JSONObject();
            try {
                JSONObject g = garage();
                JSONArray cars = g.optJSONArray("cars");
                int a = g.optInt("active", 0);
                if (cars != null && a >= 0 && a < cars.length()) {
                    JSONObject active = cars.getJSONObject(a);
                    root = active.optJSONObject("data");
                    if (root == null) root = new JSONObject();
                    records.name = active.optString("name", "عربيتي");
                }
            } catch (Exception ignored) {}
            // Each list below is read with opt getters: absent arrays are skipped, non-object
            // elements are skipped, and missing numeric fields become 0 or NaN according to the
            // org.json opt defaults.
            JSONArray fuel = root.optJSONArray("fuel");
            if (fuel != null) for (int i = 0; i < fuel.length(); i++) {
                JSONObject o = fuel.optJSONObject(i);
                if (o == null) continue;
                CarRecords.Fuel item = new CarRecords.Fuel(o.optLong("at"), o.optDouble("liters"),
                        o.optDouble("ppl"), o.optDouble("total"), o.optInt("odo"));
                item.station = o.optString("station");
                item.type = o.optString("type");
                // Entries saved without these fields load as user-made, full-tank, with the
                // odometer spoken.
                item.source = o.optString("source", "user");
                item.full = o.optBoolean("full", true);
                item.odoSaid = o.optBoolean("odoSaid", true);
                records.fuel.add(item);
            }
            JSONArray oil = root.optJSONArray("oil");
            if (oil != null) for (int i = 0; i < oil.length(); i++) {
                JSONObject o = oil.optJSONObject(i);
                if (o == null) continue;
                CarRecords.Oil item = new CarRecords.Oil();
                item.at = o.optLong("at"); item.odometer = o.optInt("odo");
                item.brand = o.optString("brand"); item.liters = o.optDouble("liters");
                item.oilCost = o.optDouble("oil"); item.filterCost = o.optDouble("filter");
                // Oil entries without an interval fall back to 5000 km, the same default addOil
                // uses.
                item.labor = o.optDouble("labor"); item.intervalKm = o.optInt("interval", 5000);
                item.source = o.optString("source", "user");
                records.oil.add(item);
            }
            JSONArray service = root.optJSONArray("service");
            if (service != null) for (int i = 0; i < service.length(); i++) {
                JSONObject o = service.optJSONObject(i);
                if (o == null) continue;
                CarRecords.Service item = new CarRecords.Service();
                item.at = o.optLong("at"); item.odometer = o.optInt("odo");
                item.item = o.optString("item"); item.parts = o.optDouble("parts");
                item.labor = o.optDouble("labor"); item.note = o.optString("note");
                item.source = o.optString("source", "user");
                records.service.add(item);
            }
            JSONArray parts = root.optJSONArray("parts");
            if (parts != null) for (int i = 0; i < parts.length(); i++) {
                JSONObject o = parts.optJSONObject(i); if (o == null) continue;
                CarRecords.Part p = new CarRecords.Part();
                p.at = o.optLong("at"); p.odometer = o.optInt("odo");
                p.item = o.optString("item"); p.parts = o.optDouble("parts");
                p.labor = o.optDouble("labor");
                p.intervalKm = o.optInt("intervalKm"); p.intervalMonths = o.optInt("intervalMonths");
                p.source = o.optString("source", "user");
                records.parts.add(p);
            }
            // Plans keep only the item and its two intervals; they carry no date or odometer.
            JSONArray plans = root.optJSONArray("plans");
            if (plans != null) for (int i = 0; i < plans.length(); i++) {
                JSONObject o = plans.optJSONObject(i); if (o == null) continue;
                CarRecords.PartPlan pp = new CarRecords.PartPlan();
                pp.item = o.optString("item");
                pp.intervalKm = o.optInt("intervalKm");
                pp.intervalMonths = o.optInt("intervalMonths");
                records.plans.add(pp);
            }
            JSONArray odos = root.optJSONArray("odos");
            if (odos != null) for (int i = 0; i < odos.length(); i++) {
                JSONObject o = odos.optJSONObject(i);
                if (o == null) continue;
                // Odometer entries missing a photo get an empty string, the same value save()
                // writes for a null photo.
                CarRecords.Odo item = new CarRecords.Odo(o.optLong("at"), o.optInt("km"));
                item.source = o.optString("source", "user");
                item.photo = o.optString("photo", "");
                records.odos.add(item);
            }
        } catch (Exception ignored) {}
    }

    private void save() {
        try {
            // Builds the whole active car's data from scratch, so anything removed from the
            // in-memory lists is also removed from storage.
            JSONObject root = new JSONObject(); root.put("name", records.name);
            JSONArray fuel = new JSONArray();
            for (CarRecords.Fuel f : records.fuel) fuel.put(new JSONObject()
                    .put("at", f.at).put("liters", f.liters).put("ppl", f.pricePerLiter)
                    .put("total", f.total).put("odo", f.odometer).put("station", f.station)
                    .put("type", f.type).put("source", f.source)
                    .put("full", f.full).put("odoSaid", f.odoSaid));
            root.put("fuel", fuel);
            JSONArray oil = new JSONArray();
            for (CarRecords.Oil o : records.oil) oil.put(new JSONObject()
                    .put("at", o.at).put("odo", o.odometer).put("brand", o.brand)
                    .put("liters", o.liters).put("oil", o.oilCost).put("filter", o.filterCost)
                    .put("labor", o.labor).put("interval", o.intervalKm).put("source", o.source));
            root.put("oil", oil);
            JSONArray service = new JSONArray();
            for (CarRecords.Service s : records.service) service.put(new JSONObject()
                    .put("at", s.at).put("odo", s.odometer).put("item", s.item)
                    .put("parts", s.parts).put("labor", s.labor).put("note", s.note)
                    .put("source", s.source));
            root.put("service", service);
            JSONArray odos = new JSONArray();
            for (CarRecords.Odo o : records.odos) odos.put(new JSONObject()
                    .put("at", o.at).put("km", o.km).put("source", o.source)
                    .put("photo", o.photo == null ? "" : o.photo));
            JSONArray parts = new JSONArray();
            for (CarRecords.Part p : records.parts) parts.put(new JSONObject()
                    .put("at", p.at).put("odo", p.odometer).put("item", p.item)
                    .put("parts", p.parts).put("labor", p.labor)
                    .put("intervalKm", p.intervalKm).put("intervalMonths", p.intervalMonths)
                    .put("source", p.source));
            root.put("parts", parts);
            JSONArray plans = new JSONArray();
            for (CarRecords.PartPlan pp : records.plans) plans.put(new JSONObject()
                    .put("item", pp.item).put("intervalKm", pp.intervalKm)
                    .put("intervalMonths", pp.intervalMonths));
            root.put("plans", plans);
            root.put("odos", odos);
            root.put("name", records.name);
            // The garage is re-read here, so the active index used is the stored one, not a cached
            // copy.
            JSONObject g = garage(); JSONArray cars = g.optJSONArray("cars");
            int a = g.optInt("active", 0);
            // With a valid active index the new data and name replace that car's slot and the
            // garage is written back; otherwise the data goes to the older single-car key.
            if (cars != null && a >= 0 && a < cars.length()) {
                JSONObject active = cars.getJSONObject(a);
                active.put("data", root); active.put("name", records.name);
                cars.put(a, active); g.put("cars", cars);
                prefs.edit().putString(KEY_GARAGE, g.toString()).apply();
            } else prefs.edit().putString(KEY, root.toString()).apply();
        } catch (Exception ignored) {}
    }

    /**
     * Returns the live object, not a copy; edits made through it persist only when a later call
     * here runs save().
     */
    public CarRecords records() { return records; }

    /** يرفع قراءة العداد بدون تسجيل بنزين/زيت. */
    public void addOdo(int km, String photoPath) {
        // Zero or negative readings are ignored without saving.
        if (km <= 0) return;
        CarRecords.Odo o = new CarRecords.Odo(System.currentTimeMillis(), km);
        o.photo = photoPath == null ? "" : photoPath;
        records.odos.add(o); save();
    }

    public void setOdometer(int km) {
        // Same guard as addOdo; this variant stores no photo.
        if (km <= 0) return;
        // Oldest readings are dropped from the front so at most 400 remain after each call.
        records.odos.add(new CarRecords.Odo(System.currentTimeMillis(), km));
        while (records.odos.size() > 400) records.odos.remove(0);
        save();
    }

    /** تسجيل بنزين مع المحطة ونوع البنزين. */
    public void addFuel(double liters, double total, int odometer, boolean full,
                        boolean odoSaid, String station, String type) {
        // The entry count before the call tells whether the five-argument overload added an entry,
        // so only that new last entry gets the station and type.
        int before = records.fuel.size();
        addFuel(liters, total, odometer, full, odoSaid);
        if (records.fuel.size() > before) {
            CarRecords.Fuel f = records.fuel.get(records.fuel.size() - 1);
            f.station = station == null ? "" : station;
            f.type = type == null ? "" : type;
            // Price per litre is total divided by litres, e.g. 500 for 40 L gives 12.5; it stays
            // as set when either value is zero.
            if (f.liters > 0 && f.total > 0) f.pricePerLiter = f.total / f.liters;
            save();
        }
    }

    /**
     * Price per litre is 0 unless both litres and total are positive, which keeps division by zero
     * out.
     */
    public void addFuel(double liters, double total, int odometer, boolean full, boolean odoSaid) {
        long at = System.currentTimeMillis();
        double ppl = (liters > 0 && total > 0) ? total / liters : 0;
        CarRecords.Fuel f = new CarRecords.Fuel(at, liters, ppl, total, odometer);
        f.full = full; f.odoSaid = odoSaid; records.fuel.add(f);
        // A positive odometer is also logged as an odometer reading with the same timestamp.
        if (odometer > 0) records.odos.add(new CarRecords.Odo(at, odometer));
        save();
    }

    /** يلحق قراءة العداد بآخر بنزينة ويحفظ لو نجح. */
    public boolean attachReadingToLastFuel(int km) {
        // CarRecords decides whether a last fuel entry can take the reading; storage is written
        // only when it accepts.
        boolean ok = records.attachReadingToLastFuel(km, System.currentTimeMillis());
        if (ok) save();
        return ok;
    }

    public void addOil(double oilCost, int odometer, int intervalKm) {
        CarRecords.Oil o = new CarRecords.Oil(); o.at = System.currentTimeMillis();
        o.odometer = odometer; o.oilCost = oilCost;
        // A non-positive interval becomes 5000 km; labour, filter and brand keep their defaults.
        o.intervalKm = intervalKm > 0 ? intervalKm : 5000; records.oil.add(o);
        // As with fuel, a positive odometer is also added to the reading history.
        if (odometer > 0) records.odos.add(new CarRecords.Odo(o.at, odometer));
        save();
    }

    /**
     * Delegates to CarRecords.remindAfter and persists whatever it changed.
     */
    public void remindOilAfter(int km) { records.remindAfter(km); save(); }

    /** يصدّر كل السجلات بصيغة CSV تبدأ بعلامة BOM. */
    public String toCsv() {
        // Starts with a byte-order mark, then a ten-column header; every row below fills the same
        // ten columns, leaving unused ones empty.
        StringBuilder sb = new StringBuilder("\uFEFF")
                .append("النوع,التاريخ,العداد,التفاصيل,اللتر,سعر اللتر,القطع,أجرة,الإجمالي,المصدر\n");
        java.text.SimpleDateFormat df = new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US);
        // Fuel rows put the station in the details column, leave the parts column empty and write
        // num(0), which is empty, as labour.
        for (CarRecords.Fuel f : records.fuel)
            sb.append("بنزين,").append(df.format(new java.util.Date(f.at))).append(',')
                    .append(f.odometer).append(',').append(clean(f.station)).append(',')
                    .append(num(f.liters)).append(',').append(num(f.pricePerLiter)).append(",,")
                    .append(num(0)).append(',').append(num(f.total)).append(',').append(f.source).append('\n');
        // Oil rows leave litres and price empty and report oil plus filter cost in the parts
        // column, e.g. 300 + 50 gives 350.00.
        for (CarRecords.Oil o : records.oil)
            sb.append("زيت,").append(df.format(new java.util.Date(o.at))).append(',')
                    .append(o.odometer).append(',').append(clean(o.brand)).append(",,,")
                    .append(num(o.oilCost + o.filterCost)).append(',').append(num(o.labor)).append(',')
                    .append(num(o.total())).append(',').append(o.source).append('\n');
        // Part rows and, after them, service rows share one layout: item, parts cost, labour and
        // total from each entry's total().
        for (CarRecords.Part p : records.parts)
            sb.append("قطعة,").append(df.format(new java.util.Date(p.at))).append(',')
                    .append(p.odometer).append(',').append(clean(p.item)).append(",,,")
                    .append(num(p.parts)).append(',').append(num(p.labor)).append(',')
                    .append(num(p.total())).append(',').append(p.source).append('\n');
        for (CarRecords.Service s : records.service)
            sb.append("صيانة,").append(df.format(new java.util.Date(s.at))).append(',')
                    .append(s.odometer).append(',').append(clean(s.item)).append(",,,")
                    .append(num(s.parts)).append(',').append(num(s.labor)).append(',')
                    .append(num(s.total())).append(',').append(s.source).append('\n');
        // Odometer readings and plans are not part of the export.
        return sb.toString();
    }

    /**
     * Commas and newlines become spaces so free text can never add columns or rows.
     */
    private static String clean(String s) { return s == null ? "" : s.replace(",", " ").replace("\n", " "); }
    /**
     * Zero prints as an empty cell; other values get two decimals with Locale.US so the decimal
     * mark is a dot, not a comma that would split the column.
     */
    private static String num(double n) { return n == 0 ? "" : String.format(java.util.Locale.US, "%.2f", n); }

    /** يصدّر سجل العربية النشطة بصيغة JSON. */
    public String backup() {
        // Returns exactly the active car's stored data, which is the format restore() accepts.
        try {
            JSONObject g = garage(); JSONArray cars = g.optJSONArray("cars");
            int a = g.optInt("active", 0);
            if (cars != null && a >= 0 && a < cars.length()) {
                JSONObject d = cars.getJSONObject(a).optJSONObject("data");
                if (d != null) return d.toString();
            }
        } catch (Exception ignored) {}
        // Any failure or a car without data gives an empty JSON object.
        return "{}";
    }

    /** يسترجع نسخة احتياطية JSON إلى العربية النشطة فقط. */
    public boolean restore(String json) {
        try {
            // Text that is not a JSON object throws here and the method returns false.
            JSONObject d = new JSONObject(json);
            // At least one record list must be present; a JSON object with none of these keys is
            // rejected before anything is written.
            if (!d.has("fuel") && !d.has("oil") && !d.has("service") && !d.has("odos") && !d.has("parts")) return false;
            JSONObject g = garage(); JSONArray cars = g.optJSONArray("cars");
            int a = g.optInt("active", 0);
            if (cars != null && a >= 0 && a < cars.length()) {
                JSONObject active = cars.getJSONObject(a);
                active.put("data", d);
                // The car is renamed only when the backup carries a name.
                if (d.has("name")) active.put("name", d.optString("name", active.optString("name", "عربيتي")));
                cars.put(a, active); g.put("cars", cars);
                prefs.edit().putString(KEY_GARAGE, g.toString()).apply();
                // Lists are cleared before reloading for the same reason as in switchTo, since
                // load() appends.
                records.fuel.clear(); records.oil.clear(); records.service.clear();
                records.odos.clear(); records.parts.clear(); records.plans.clear(); load();
                return true;
            }
        } catch (Exception ignored) {}
        return false;
    }


    public void addPart(String item, double parts, int odometer, int intervalKm, int months) {
        CarRecords.Part p = new CarRecords.Part();
        p.at = System.currentTimeMillis();
        // Without a given odometer the part takes records.odometer(), but only a caller-supplied
        // reading is added to the reading history.
        p.odometer = odometer > 0 ? odometer : records.odometer();
        p.item = item; p.parts = parts;
        // Zero or negative intervals are filled from the per-item values in CarRecords.
        p.intervalKm = intervalKm > 0 ? intervalKm : records.partIntervalKm(item);
        p.intervalMonths = months > 0 ? months : records.partIntervalMonths(item);
        records.parts.add(p);
        if (odometer > 0) records.odos.add(new CarRecords.Odo(p.at, odometer));
        save();
    }

    /**
     * An item whose partKey is empty is ignored.
     */
    public void planPart(String item, int km, int months) {
        String k = CarRecords.partKey(item);
        if (k.length() == 0) return;
        // An existing plan with the same key is updated in place, and only by positive values, so
        // passing 0 keeps its current interval.
        for (CarRecords.PartPlan p : records.plans) if (CarRecords.partKey(p.item).equals(k)) {
            if (km > 0) p.intervalKm = km;
            if (months > 0) p.intervalMonths = months;
            save(); return;
        }
        // New plans store the given intervals as they are, zeros included.
        CarRecords.PartPlan p = new CarRecords.PartPlan();
        p.item = item; p.intervalKm = km; p.intervalMonths = months;
        records.plans.add(p); save();
    }

    public void addService(String item, double parts, int odometer) {
        CarRecords.Service s = new CarRecords.Service();
        s.at = System.currentTimeMillis(); s.odometer = odometer;
        // A null item is stored as an empty string; unlike addPart there is no odometer fallback.
        s.item = item == null ? "" : item; s.parts = parts;
        records.service.add(s);
        // Positive odometers are also added to the reading history before saving.
        if (odometer > 0) records.odos.add(new CarRecords.Odo(s.at, odometer));
        save();
    }
}
