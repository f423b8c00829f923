/**
 * Keeps a fixed pool of particles that advance ages and refills from the emitter settings, and
 * that draw renders from each particle's age alone, with no position stored between steps.
 * allocate must run before advance or draw, and frames must be set before any spawn, since
 * spawning indexes it. Each particle starts inside the origin rectangle plus the caller's offset.
 * It moves along an angle at a speed that accelerates toward a clamp, and it also drifts by a
 * constant per-axis acceleration. advance leaves elapsedTime equal to the last time passed in.
 */
public final class ParticleSystem {
    Particle[] particles;
    Sprite[] frames;
    int originX;
    int originY;
    int spanX;
    int spanY;
    int baseSpeed;
    private int particleCount;
    int maxActive;
    private int elapsedTime;
    int spawnInterval;
    int lastSpawnTime;
    boolean forwardOrder = true;
    boolean randomFrame = true;
    boolean active;
    boolean loopFrames;
    private int frameCursor;
    boolean linearAngle = true;
    private int angleCursor = Integer.MIN_VALUE;
    int angleStep;
    int minLife;
    int maxLife;
    int minSpeed;
    int maxSpeed;
    int minScale;
    int maxScale;
    int minAlpha;
    int maxAlpha;
    int baseAngle;
    int maxAngle;
    int dxBase;
    int dyBase;

    public ParticleSystem(int originX, int originY, int spanX, int spanY) {
        this.originX = originX;
        this.originY = originY;
        this.spanX = spanX;
        this.spanY = spanY;
    }

    public ParticleSystem() {
    }

    public final void allocate(int count) {
        this.particleCount = count;
        particles = new Particle[count];
        // Every slot gets an object up front, so spawn and draw never see null entries.
        while(--count >= 0) {
            particles[count] = new Particle();
        }

        reset();
    }

    public final void advance(int time, int dx, int dy) {
        int elapsed;
        // Time 0 restarts the emitter: all particles go inactive and the cursors rewind.
        if(time == 0) {
            reset();
        }
        else if((elapsed = time - elapsedTime) > 0) {
            elapsedTime += elapsed;
            int freeCount = particleCount;
            int n = particleCount;

            Particle p;
            while(--n >= 0) {
                if((p = particles[n]).active) {
                    p.age += elapsed;
                    if(p.age >= p.life) {
                        p.setActive(false);
                    }

                    // Particles that expire in this step still count as taken, so spawns are
                    // capped by the slots that were free before the step.
                    --freeCount;
                }
            }

            // maxActive is compared against elapsed time: emission stops once it is reached, and
            // zero means no limit.
            if(maxActive == 0 || elapsedTime < maxActive) {
                int spawnCount;
                if(spawnInterval == 0) {
                    for(spawnCount = freeCount; --spawnCount >= 0; spawn(dx, dy)) {
                        ;
                    }
                }
                else {
                    // A rewound clock would make the gap negative, so the spawn timer restarts
                    // from 0.
                    if(lastSpawnTime > elapsedTime) {
                        lastSpawnTime = 0;
                    }

                    if((spawnCount = elapsedTime - lastSpawnTime) >= spawnInterval) {
                        // One particle is spawned per whole interval. For example, interval 100
                        // with 350 elapsed since the last spawn gives 3, and the leftover 50 is
                        // dropped because lastSpawnTime jumps to now.
                        if((spawnCount /= spawnInterval) > freeCount) {
                            spawnCount = freeCount;
                        }

                        for(n = spawnCount; --n >= 0; spawn(dx, dy)) {
                            ;
                        }

                        lastSpawnTime = elapsedTime;
                    }
                }
            }
        }

        elapsedTime = time;
    }

    private void reset() {
        int n = particleCount;

        while(--n >= 0) {
            particles[n].setActive(false);
        }

        frameCursor = 0;
        angleCursor = Integer.MIN_VALUE;
        elapsedTime = 0;
    }

    private void spawn(int dx, int dy) {
        Particle p = null;
        int n;
        // forwardOrder picks the lowest free slot, otherwise the highest is picked; with no slot
        // free the spawn is skipped.
        if(forwardOrder) {
            for(n = 0; n < particleCount; ++n) {
                Particle candidate = particles[n];
                if(!candidate.active) {
                    p = particles[n];
                    break;
                }
            }
        }
        else {
            n = particleCount;

            while(--n >= 0) {
                Particle candidate = particles[n];
                if(!candidate.active) {
                    p = particles[n];
                    break;
                }
            }
        }

        if(p == null) {
            return;
        }

        if(randomFrame) {
            n = MathUtil.randomInt(this.frames.length);
        }
        else {
            // Sequential frames go round robin over frames.
            n = frameCursor;
            ++frameCursor;
            frameCursor %= this.frames.length;
        }

        Sprite frame = this.frames[n];
        p.frame = frame;
        p.x = originX + MathUtil.randomInt(spanX) + dx;
        p.y = originY + MathUtil.randomInt(spanY) + dy;
        // Looping particles live exactly one pass of their frame's animation; the others get
        // minLife plus a random amount drawn from the life range.
        if(loopFrames) {
            p.life = this.frames[n].getDuration();
        }
        else {
            p.life = minLife + MathUtil.randomInt(maxLife - minLife);
        }

        int delta = dxBase;
        int angle = dyBase;
        p.ax = delta;
        p.ay = angle;
        delta = minScale;
        angle = maxScale;
        // The scale bounds act as the clamp for speed, both at spawn and as the speed that
        // accelerated motion ends at in draw.
        p.limitMin = delta;
        p.limitMax = angle;
        p.speed = maxSpeed != minSpeed?minSpeed + MathUtil.randomInt(maxSpeed - minSpeed):minSpeed;
        p.speed = Math.min(p.limitMax, Math.max(p.limitMin, p.speed));
        p.accel = maxAlpha != minAlpha?minAlpha + MathUtil.randomInt(maxAlpha - minAlpha):minAlpha;
        int degrees;
        if(maxAngle != baseAngle) {
            if(linearAngle) {
                degrees = baseAngle + MathUtil.randomInt(maxAngle - baseAngle);
            }
            else {
                // MIN_VALUE marks a sweep not yet started. The sweep then steps by angleStep and
                // jumps to the opposite end when it leaves the range.
                if(angleCursor == Integer.MIN_VALUE) {
                    angleCursor = baseAngle;
                }

                degrees = angleCursor;
                angleCursor += angleStep;
                if(angleCursor < baseAngle) {
                    angleCursor = maxAngle;
                }
                else if(angleCursor > maxAngle) {
                    angleCursor = baseAngle;
                }
            }
        }
        else {
            degrees = baseAngle;
        }

        // Convert degrees to the 16-bit fixed-point angle used by MathUtil
        degrees = (degrees << 16) / 360;
        // For example, 90 degrees becomes 16384. Sine is negated so a positive angle moves up the
        // screen, where y grows downward.
        p.cosine = MathUtil.cos(degrees);
        p.sine = -MathUtil.sin(degrees);
        p.setActive(true);
    }

    public final void draw(int offsetX, int offsetY) {
        for(int at = 0; at < particleCount; ++at) {
            Particle p;
            if((p = particles[at]).active) {
                // Dividing age squared by 1024 here, together with the later shift by 11, yields
                // the half-accel-times-age-squared term of constant acceleration in the same scale
                // as speed times age.
                int ageSquared = p.age * p.age >> 10;
                int ticks = 0;
                int gap = 0;
                if(p.accel != 0) {
                    if(p.accel > 0) {
                        gap = p.limitMax;
                    }
                    else if(p.accel < 0) {
                        gap = p.limitMin;
                    }

                    // Time at which the accelerated speed reaches its limit
                    ticks = (gap - p.speed << 10) / p.accel;
                }

                int d;
                // For example, speed 100 with accel 200 toward limitMax 300 gives ticks (200 <<
                // 10) / 200 = 1024. Before that age the distance follows the accelerating curve;
                // after it the particle continues at the limit speed from the distance already
                // reached. Zero ticks means constant speed.
                if(ticks == 0) {
                    d = p.speed * p.age >> 10;
                }
                else if(p.age < ticks) {
                    d = (p.age * p.speed >> 10) + (p.accel * ageSquared >> 11);
                }
                else {
                    int q = p.age - ticks;
                    d = (ticks * p.speed >> 10) + (p.accel * (ticks * ticks >> 10) >> 11) + (q * gap >> 10);
                }

                // The cosine and sine products are shifted right by 15, the fixed-point scale of
                // the MathUtil values.
                int posX = p.x + (p.cosine * d >> 15);
                int posY = p.y + (p.sine * d >> 15);
                posX += p.ax * ageSquared >> 11;
                posY += p.ay * ageSquared >> 11;
                // The frame position is proportional to the share of life used: age 250 of life
                // 1000 on a frame of duration 400 shows position 100.
                p.frame.setPosition(p.age * p.frame.getDuration() / p.life);
                p.frame.drawAt(posX + offsetX, posY + offsetY);
            }
        }

    }
}
